/*
 * Callback that stores each typed phone string in phoneInput as is, without the digit reduction
 * the inline card applies.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState

internal class ProfileScreenPhoneInputChange(
    private val phoneInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        phoneInput.value = it
    }
}
