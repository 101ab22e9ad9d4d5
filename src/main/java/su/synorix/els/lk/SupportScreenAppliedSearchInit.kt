package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call makes a new state holder with an empty applied search.
 */
private object SupportScreenAppliedSearchInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf<String>("")
    }
}
