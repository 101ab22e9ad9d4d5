/*
 * Clears all payment history filters (the method filter, every draft and every applied value) by
 * setting each to an empty string.
 */
package su.synorix.els.lk

internal class PaymentHistoryResetFilters(
    private val methodFilter: androidx.compose.runtime.MutableState<String>,
    private val searchDraft: androidx.compose.runtime.MutableState<String>,
    private val searchApplied: androidx.compose.runtime.MutableState<String>,
    private val amountMinDraft: androidx.compose.runtime.MutableState<String>,
    private val amountMinApplied: androidx.compose.runtime.MutableState<String>,
    private val amountMaxDraft: androidx.compose.runtime.MutableState<String>,
    private val amountMaxApplied: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Drafts are cleared along with the applied values so the input fields show the reset too.
        // This call does not reload the history by itself.
        methodFilter.value = ""
        searchDraft.value = ""
        searchApplied.value = ""
        amountMinDraft.value = ""
        amountMinApplied.value = ""
        amountMaxDraft.value = ""
        amountMaxApplied.value = ""
    }
}
