/*
 * Saveable flag, initially false and kept across recreation, for whether the recovered password
 * was changed.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberPasswordRecoveryChangedState() = rememberSaveable {
    mutableStateOf(false)
}
