package su.synorix.els.lk

/**
 * Callback that does nothing, for slots that need a () -> Unit.
 */
private object PaymentHistoryNoOp : () -> Unit {
    override fun invoke() = Unit
}
