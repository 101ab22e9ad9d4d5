/*
 * Saveable boolean, false until set, for whether password recovery is shown; it survives
 * recreation.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberCabinetRootShowPasswordRecoveryState() = rememberSaveable {
    mutableStateOf(false)
}
