/*
 * Draws the refresh button caption in pinGreen semibold. The text switches to an in-progress
 * message while isLoading is true, and the RowScope receiver lets it serve as Button content.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ExpensesRefreshButtonLabel(
    private val isLoading: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (isLoading) "Обновляем..." else "Обновить список",
            color = pinGreen,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
