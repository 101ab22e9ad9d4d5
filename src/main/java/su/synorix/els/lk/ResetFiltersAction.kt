/*
 * Clears every filter back to its starting point, emptying both the draft and applied copies so
 * that the text fields and the next history load agree.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState

internal class ResetFiltersAction(
    private val typeNameState: MutableState<String>,
    private val searchDraftState: MutableState<String>,
    private val searchAppliedState: MutableState<String>,
    private val amountMinDraftState: MutableState<String>,
    private val amountMinAppliedState: MutableState<String>,
    private val amountMaxDraftState: MutableState<String>,
    private val amountMaxAppliedState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The type goes back to the name "All", stored as a string like the names TypeSelected
        // writes.
        typeNameState.value = "All"
        searchDraftState.value = ""
        searchAppliedState.value = ""
        amountMinDraftState.value = ""
        amountMinAppliedState.value = ""
        amountMaxDraftState.value = ""
        amountMaxAppliedState.value = ""
    }
}
