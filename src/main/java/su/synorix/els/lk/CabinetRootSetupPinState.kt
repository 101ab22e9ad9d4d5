/*
 * Stores the first PIN entry during setup as a saveable string state, initially empty.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberCabinetRootSetupPinState() = rememberSaveable {
    mutableStateOf("")
}
