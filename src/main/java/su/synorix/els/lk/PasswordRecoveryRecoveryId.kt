/*
 * Each call returns a new integer Compose state for the recovery id, starting at zero.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PasswordRecoveryRecoveryId: () -> MutableState<Int> = { mutableStateOf(0) }
