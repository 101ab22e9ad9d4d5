/*
 * Stores each edit of the maximum-amount draft after passing it through normalizePaymentAmount.
 */
package su.synorix.els.lk

internal class PaymentHistoryAmountMaxChanged(
    private val amountMaxDraft: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        amountMaxDraft.value = normalizePaymentAmount(value)
    }
}
