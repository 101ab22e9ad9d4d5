/*
 * Promised-payment button text in bold green. isBusy is fixed when the instance is built, so the
 * text changes only when a new instance is created.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class PromisedPaymentButtonLabel(
    private val isBusy: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (isBusy) "Подключаем..." else "Подключить", color = pinGreen, fontWeight = FontWeight.Bold)
    }
}
