/*
 * Each invocation returns a fresh mutable Compose string state that starts empty.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SearchAppliedState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
