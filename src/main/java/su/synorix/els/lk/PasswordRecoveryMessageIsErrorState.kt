/*
 * Saveable flag, false by default, marking whether the recovery message is an error.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberPasswordRecoveryMessageIsErrorState() = rememberSaveable {
    mutableStateOf(false)
}
