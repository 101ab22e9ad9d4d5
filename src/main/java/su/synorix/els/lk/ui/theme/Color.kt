/*
 * Fixed brand colours as ARGB hex literals, all fully opaque, which the theme maps into its light
 * palette.
 */
package su.synorix.els.lk.ui.theme

import androidx.compose.ui.graphics.Color

val ztGreen = Color(0xFF1D5F5A)      // основной зелёный
val ZtGreenDark = Color(0xFF123C38)
val ZtAccent = Color(0xFFF8D45C)

val ztBackground = Color(0xFFF6F7F4)
val ZtSurface = Color(0xFFFFFFFF)

val ZtText = Color(0xFF17211F)       // основной текст
val ztMutedText = Color(0xFF65706D)  // вспомогательный текст
