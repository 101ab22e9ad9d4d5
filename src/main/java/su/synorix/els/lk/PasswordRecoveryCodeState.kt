/*
 * Keeps the recovery code input as a saveable string that starts empty.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberPasswordRecoveryCodeState() = rememberSaveable {
    mutableStateOf("")
}
