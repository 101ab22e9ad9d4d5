/*
 * Stores the PIN-confirmation entry during setup as a saveable string state that starts empty.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberCabinetRootSetupPinConfirmState() = rememberSaveable {
    mutableStateOf("")
}
