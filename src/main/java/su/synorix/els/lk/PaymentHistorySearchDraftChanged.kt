/*
 * Stores search input as typed, and PaymentHistoryApplyFilters trims it when copying it to the
 * applied value.
 */
package su.synorix.els.lk

internal class PaymentHistorySearchDraftChanged(
    private val searchDraft: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        searchDraft.value = value
    }
}
