package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * The create dialog starts hidden, and each call yields a fresh holder.
 */
private object SupportScreenShowCreateDialogInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf<Boolean>(false)
    }
}
