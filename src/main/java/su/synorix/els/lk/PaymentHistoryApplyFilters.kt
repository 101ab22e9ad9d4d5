/*
 * Commits the search and amount filters from draft to applied state, and
 * PaymentHistoryReloadAction reads the applied ones when loading history. The method filter is not
 * touched here.
 */
package su.synorix.els.lk

// Copies the trimmed draft filter values into the applied filters.
internal class PaymentHistoryApplyFilters(
    private val searchDraft: androidx.compose.runtime.MutableState<String>,
    private val searchApplied: androidx.compose.runtime.MutableState<String>,
    private val amountMinDraft: androidx.compose.runtime.MutableState<String>,
    private val amountMinApplied: androidx.compose.runtime.MutableState<String>,
    private val amountMaxDraft: androidx.compose.runtime.MutableState<String>,
    private val amountMaxApplied: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The drafts themselves stay untrimmed, so the input fields keep what was typed.
        searchApplied.value = searchDraft.value.trim()
        amountMinApplied.value = amountMinDraft.value.trim()
        amountMaxApplied.value = amountMaxDraft.value.trim()
    }
}
