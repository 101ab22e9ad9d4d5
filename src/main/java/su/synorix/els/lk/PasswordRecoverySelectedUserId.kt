/*
 * Each call returns a new integer Compose state for the selected user id, starting at zero.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PasswordRecoverySelectedUserId: () -> MutableState<Int> = { mutableStateOf(0) }
