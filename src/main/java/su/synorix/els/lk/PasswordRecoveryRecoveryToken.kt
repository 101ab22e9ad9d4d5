/*
 * Each call returns a new Compose state for the recovery token, initially empty.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PasswordRecoveryRecoveryToken: () -> MutableState<String> = { mutableStateOf("") }
