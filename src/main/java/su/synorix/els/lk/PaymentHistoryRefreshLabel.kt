/*
 * Shows the refresh caption in green, switching its wording while a load runs.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
fun RowScope.PaymentHistoryRefreshLabel(isLoading: Boolean) {
    Text(
        text = if (isLoading) "Обновляем..." else "Обновить список",
        color = pinGreen,
        fontWeight = FontWeight.SemiBold,
    )
}
