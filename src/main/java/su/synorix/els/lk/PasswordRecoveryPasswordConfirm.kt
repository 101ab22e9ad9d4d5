package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call creates a separate state starting empty, not shared with others.
 */
private val PasswordRecoveryPasswordConfirm: () -> MutableState<String> = { mutableStateOf("") }
