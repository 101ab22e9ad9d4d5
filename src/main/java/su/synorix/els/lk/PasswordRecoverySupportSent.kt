/*
 * Each call returns a new Compose flag for whether support was contacted, starting false.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PasswordRecoverySupportSent: () -> MutableState<Boolean> = { mutableStateOf(false) }
