/*
 * Shows an account notice's action label as semibold green text in a row; callers invoke it like a
 * function, passing their row scope.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import su.synorix.els.lk.data.DashboardAccountNotice

internal class AccountNoticeActionLabel(
    private val notice: DashboardAccountNotice,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A label that is empty or only whitespace falls back to the fixed default caption.
        Text(
            notice.primaryLabel.takeIf { it.isNotBlank() } ?: "Открыть",
            color = pinGreen,
            fontWeight = FontWeight.SemiBold
        )
    }
}
