package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call returns a new state holder, so comment text starts empty.
 */
private object SupportScreenCommentTextInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf<String>("")
    }
}
