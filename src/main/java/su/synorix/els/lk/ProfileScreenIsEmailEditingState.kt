/*
 * Each call returns a new Compose flag, starting false, for whether email editing is active.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProfileScreenIsEmailEditingState : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
