/*
 * Stores each edit of the minimum-amount draft after passing it through normalizePaymentAmount.
 */
package su.synorix.els.lk

internal class PaymentHistoryAmountMinChanged(
    private val amountMinDraft: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        amountMinDraft.value = normalizePaymentAmount(value)
    }
}
