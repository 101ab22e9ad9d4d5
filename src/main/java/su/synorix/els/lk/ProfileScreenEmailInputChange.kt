/*
 * Callback that stores each typed e-mail string, unchanged, in the shared emailInput state.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState

internal class ProfileScreenEmailInputChange(
    private val emailInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        emailInput.value = it
    }
}
