package su.synorix.els.lk

import androidx.compose.runtime.MutableState

private class SupportScreenSearchApplied(
    private val searchInput: MutableState<String>,
    private val appliedSearch: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Trimmed, so whitespace-only input applies as an empty search.
        appliedSearch.value = searchInput.value.trim()
    }
}
