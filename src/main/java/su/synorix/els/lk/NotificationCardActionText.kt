package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import su.synorix.els.lk.data.CabinetNotification

/**
 * Supplies the trailing content of a row-based notification card: a bold green label chosen from
 * the notification's action type.
 */
private class NotificationCardActionText(
    private val notification: CabinetNotification,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = notificationActionLabel(notification.action.type),
            color = pinGreen,
            fontWeight = FontWeight.Bold,
        )
    }
}
