/*
 * Serves as a do-nothing callback wherever a () -> Unit action is required.
 */
package su.synorix.els.lk

internal object PaymentHistoryNoOp : () -> Unit {
    override fun invoke() = Unit
}
