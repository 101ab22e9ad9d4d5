/*
 * Holds the recovery message as a saveable nullable string, where null means there is no message.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberPasswordRecoveryMessageState() = rememberSaveable {
    mutableStateOf<String?>(null)
}
