/*
 * Holds the unlock PIN input as a saveable string that is empty to begin with.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberCabinetRootUnlockPinState() = rememberSaveable {
    mutableStateOf("")
}
