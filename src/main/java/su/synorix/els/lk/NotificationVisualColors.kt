/*
 * Groups background, border and icon Compose colors for a notification.
 */
package su.synorix.els.lk

import androidx.compose.ui.graphics.Color

data class NotificationVisualColors(
    val background: Color,
    val border: Color,
    val icon: Color,
)
