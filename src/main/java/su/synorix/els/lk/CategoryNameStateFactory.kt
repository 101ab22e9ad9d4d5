package su.synorix.els.lk

import androidx.compose.runtime.mutableStateOf

/**
 * Each call creates a fresh state starting at "All", so none is shared.
 */
private object CategoryNameStateFactory : () -> androidx.compose.runtime.MutableState<String> {
    override fun invoke() = mutableStateOf("All")
}
