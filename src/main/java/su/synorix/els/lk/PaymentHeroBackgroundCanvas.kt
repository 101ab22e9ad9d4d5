/*
 * Provides a stateless draw callback for the payment hero background. Every shape is placed by
 * fractions of the current draw size, so it scales with the area.
 */
package su.synorix.els.lk

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

// Draws two translucent white triangles: one in the top-right corner, one in the bottom-left corner.
internal object PaymentHeroBackgroundCanvas : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val width = size.width
            val height = size.height
            // On a 200×100 area this triangle is (110,0), (200,0), (200,62).
            val rightShade = Path().apply {
                moveTo(width * 0.55f, 0f)
                lineTo(width, 0f)
                lineTo(width, height * 0.62f)
                close()
            }
            drawPath(
                path = rightShade,
                color = Color.White.copy(alpha = 0.08f)
            )
            // The same area gives (0,68), (88,100), (0,100). Alpha 0.07 keeps it slightly fainter
            // than the top shade.
            val bottomShade = Path().apply {
                moveTo(0f, height * 0.68f)
                lineTo(width * 0.44f, height)
                lineTo(0f, height)
                close()
            }
            drawPath(
                path = bottomShade,
                color = Color.White.copy(alpha = 0.07f)
            )
        }
    }
}
