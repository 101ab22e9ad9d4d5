/*
 * Search field callback that stores the raw text; trimming waits until ApplyFiltersAction runs.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState

internal class SearchDraftChanged(
    private val searchDraftState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchDraftState.value = it
    }
}
