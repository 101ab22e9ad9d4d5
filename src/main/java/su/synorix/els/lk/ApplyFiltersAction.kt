/*
 * Commits filter drafts: typing only changes the draft states, and the history loaders read the
 * applied states filled here.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState

// Copies the trimmed draft filter values into the applied ones.
internal class ApplyFiltersAction(
    private val searchDraftState: MutableState<String>,
    private val searchAppliedState: MutableState<String>,
    private val amountMinDraftState: MutableState<String>,
    private val amountMinAppliedState: MutableState<String>,
    private val amountMaxDraftState: MutableState<String>,
    private val amountMaxAppliedState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Trimming happens only on apply, so a search draft of " rent " is applied as "rent".
        searchAppliedState.value = searchDraftState.value.trim()
        amountMinAppliedState.value = amountMinDraftState.value.trim()
        amountMaxAppliedState.value = amountMaxDraftState.value.trim()
    }
}
