/*
 * Confirm-button text that reads the shared isSubmitting state during composition. It switches to
 * the sending wording as soon as that state flips, without a new instance being built.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class TariffChangeSubmitLabel(
    private val isSubmitting: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (isSubmitting.value) "Отправляем..." else "Подтвердить",
            color = pinGreen,
            fontWeight = FontWeight.Bold,
        )
    }
}
