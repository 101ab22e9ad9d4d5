/*
 * A shared callback that does nothing, for places requiring a () -> Unit.
 */
package su.synorix.els.lk

internal object CabinetRootNoOp : () -> Unit {
    override fun invoke() {}
}
