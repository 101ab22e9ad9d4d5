/*
 * A shared callback that does nothing when invoked.
 */
package su.synorix.els.lk

internal object DashboardScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
