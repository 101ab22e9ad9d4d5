/*
 * Renders a bold label inside a row. It shows an in-progress text while isClosing is true, and
 * otherwise it offers to close all other sessions.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ProfileSessionsManageCardLabel(private val isClosing: Boolean) {
    @Composable
    fun RowScope.Label() {
        Text(
            text = if (isClosing) "Закрываем..." else "Закрыть все другие сеансы",
            fontWeight = FontWeight.Bold,
        )
    }
}
