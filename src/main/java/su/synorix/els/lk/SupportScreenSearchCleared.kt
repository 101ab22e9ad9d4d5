package su.synorix.els.lk

import androidx.compose.runtime.MutableState

private class SupportScreenSearchCleared(
    private val searchInput: MutableState<String>,
    private val appliedSearch: MutableState<String>
) : () -> Unit {
    /**
     * Resets both the typed text and the applied search so the field and results agree.
     */
    override fun invoke() {
        searchInput.value = ""
        appliedSearch.value = ""
    }
}
