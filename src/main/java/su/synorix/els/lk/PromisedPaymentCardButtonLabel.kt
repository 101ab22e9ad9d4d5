/*
 * Returns row content for the promised payment button, showing one label while busy and another
 * otherwise.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal fun PromisedPaymentCardButtonLabel(isBusy: Boolean): @Composable RowScope.() -> Unit = {
    Text(if (isBusy) "Подключаем..." else "Подключить платёж")
}
