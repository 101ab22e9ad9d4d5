package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Every new state begins at the Phone step of the recovery flow.
 */
private val PasswordRecoveryStepState: () -> MutableState<PasswordRecoveryStep> = {
    mutableStateOf(PasswordRecoveryStep.Phone)
}
