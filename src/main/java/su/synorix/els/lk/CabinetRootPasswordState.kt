/*
 * Keeps the password field text as a saveable string that is empty at first and restored after
 * recreation.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberCabinetRootPasswordState() = rememberSaveable {
    mutableStateOf("")
}
