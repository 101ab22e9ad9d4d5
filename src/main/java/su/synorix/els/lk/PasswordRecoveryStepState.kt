/*
 * Each call returns a new Compose state whose recovery step starts at Phone.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PasswordRecoveryStepState: () -> MutableState<PasswordRecoveryStep> = {
    mutableStateOf(PasswordRecoveryStep.Phone)
}
