/*
 * Saveable flag, false at start, for whether a recovery request is in progress.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberPasswordRecoverySubmittingState() = rememberSaveable {
    mutableStateOf(false)
}
