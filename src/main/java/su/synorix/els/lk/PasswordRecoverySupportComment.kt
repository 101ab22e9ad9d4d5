/*
 * Each call returns a new Compose state for the support comment, initially empty.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PasswordRecoverySupportComment: () -> MutableState<String> = { mutableStateOf("") }
