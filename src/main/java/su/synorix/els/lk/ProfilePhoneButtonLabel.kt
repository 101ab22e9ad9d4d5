/*
 * Composable label for the phone change action that shows a busy text while isPhoneBusy is true.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ProfilePhoneButtonLabel(
    private val isPhoneBusy: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The text is chosen once per composition, so a new instance with the new flag is needed
        // to switch it.
        Text(if (isPhoneBusy) "Сохраняем..." else "Сменить телефон", fontWeight = FontWeight.Bold)
    }
}
