package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * Label for the create-ticket dialog's send button; shows progress text while isBusy is true.
 */
private class SupportCreateTicketDialogLabel(
    private val isBusy: Boolean
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (isBusy) {
                "Отправляем..."
            } else {
                "Отправить"
            }
        )
    }
}
