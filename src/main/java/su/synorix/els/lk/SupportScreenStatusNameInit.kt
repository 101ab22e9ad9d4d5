package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Starts at "All", held as a name string, not a SupportStatusFilter.
 */
private object SupportScreenStatusNameInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf<String>("All")
    }
}
