/*
 * Each call returns a new Compose state for phone digits, initially empty.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PasswordRecoveryPhoneDigits: () -> MutableState<String> = { mutableStateOf("") }
