/*
 * Composable label for the password change action that shows a busy text while isBusy is true.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ProfilePasswordButtonLabel(
    private val isBusy: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The text is chosen once per composition, so a new instance with the new flag is needed
        // to switch it.
        Text(if (isBusy) "Обновляем..." else "Сменить пароль", fontWeight = FontWeight.Bold)
    }
}
