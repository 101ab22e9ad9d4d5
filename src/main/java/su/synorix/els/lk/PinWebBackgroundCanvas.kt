/*
 * Paints three filled triangles as a background, placing every vertex by fractions of the draw
 * area so the pattern scales to any size; later paths paint over earlier ones.
 */
package su.synorix.els.lk

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

internal val PinWebBackgroundCanvas: DrawScope.() -> Unit = {
    val w = size.width
    val h = size.height

    drawPath(
        path = Path().apply {
            // Triangle on the left edge whose apex touches the top edge at 38% of the width.
            moveTo(0f, h * 0.18f)
            lineTo(w * 0.38f, 0f)
            lineTo(0f, h * 0.76f)
            close()
        },
        color = pinPageFacet
    )

    drawPath(
        path = Path().apply {
            // Triangle on the right edge that reaches the bottom edge at 36% of the width.
            moveTo(w, h * 0.42f)
            lineTo(w, h * 0.82f)
            lineTo(w * 0.36f, h)
            close()
        },
        color = pinPageFacetDark
    )

    drawPath(
        path = Path().apply {
            // Translucent white triangle in the top-right corner, drawn last so it covers whatever
            // lies beneath it.
            moveTo(w * 0.58f, 0f)
            lineTo(w, 0f)
            lineTo(w, h * 0.22f)
            close()
        },
        color = Color.White.copy(alpha = 0.72f)
    )
}
