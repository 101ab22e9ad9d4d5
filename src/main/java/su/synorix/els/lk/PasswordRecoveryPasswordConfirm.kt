/*
 * Each call returns a new Compose state for the password confirmation, initially empty.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PasswordRecoveryPasswordConfirm: () -> MutableState<String> = { mutableStateOf("") }
