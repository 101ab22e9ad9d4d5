/*
 * Callback that sets the shared isEmailEditing flag to true, which turns on e-mail editing.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState

internal class ProfileScreenEmailEditStart(
    private val isEmailEditing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isEmailEditing.value = true
    }
}
