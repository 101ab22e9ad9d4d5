package su.synorix.els.lk

import androidx.compose.runtime.MutableState

private class SupportScreenSearchChanged(
    private val searchInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Caps input at 100 characters; longer pasted text is cut off.
        searchInput.value = it.take(100)
    }
}
