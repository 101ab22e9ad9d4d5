/*
 * Each call returns a new Compose state for the password, initially empty.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PasswordRecoveryPassword: () -> MutableState<String> = { mutableStateOf("") }
