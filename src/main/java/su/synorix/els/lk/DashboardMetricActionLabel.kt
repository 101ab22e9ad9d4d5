/*
 * Renders a metric's action label as bold, underlined green text in a row, wrapping onto at most
 * two lines.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

internal class DashboardMetricActionLabel(
    private val metric: DashboardMetricUiV2,
) {
    @Composable
    fun RowScope.Content() {
        // A null actionLabel becomes empty text through orEmpty, so the Text is still composed.
        Text(
            text = metric.actionLabel.orEmpty(),
            color = pinGreen,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textDecoration = TextDecoration.Underline,
            lineHeight = 13.sp,
            maxLines = 2,
        )
    }
}
