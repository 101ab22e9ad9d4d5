/*
 * Shows the bold label of the card payment button, which switches to an in-progress text while a
 * payment is being created.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The flag is fixed per instance, so a changed state needs a new instance.
 */
internal class PaymentFormCardButtonLabel(
    private val isCreatingPayment: Boolean
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(
            text = if (isCreatingPayment) "Переходим к оплате..." else "Оплатить сейчас",
            fontWeight = FontWeight.Bold
        )
    }
}
