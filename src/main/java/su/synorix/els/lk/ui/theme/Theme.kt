/*
 * Supplies the app's light colours, typography and shapes to every composable placed inside
 * content through MaterialTheme.
 */
package su.synorix.els.lk.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only a light palette exists; content on primary and error is white, and elsewhere it uses the
 * dark text colour.
 */
private val ZtLightColors = lightColors(
    primary = ztGreen,
    primaryVariant = ZtGreenDark,

    secondary = ZtAccent,

    background = ztBackground,
    surface = ZtSurface,

    error = Color(0xFFB3261E),

    onPrimary = Color.White,
    onSecondary = ZtText,
    onBackground = ZtText,
    onSurface = ZtText,
    onError = Color.White
)

@Composable
fun ZTCabinetTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = ZtLightColors,
        typography = ZtTypography,
        shapes = ZtShapes,
        content = content
    )
}
