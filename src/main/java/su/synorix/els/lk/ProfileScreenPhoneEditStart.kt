/*
 * Callback that turns on phone editing after reducing the current input to local digits.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState

internal class ProfileScreenPhoneEditStart(
    private val phoneInput: MutableState<String>,
    private val isPhoneEditing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The text is reduced before the flag is set, so editing starts from the local-digit form
        // and not from the earlier text.
        phoneInput.value = profilePhoneLocalDigits(phoneInput.value)
        isPhoneEditing.value = true
    }
}
