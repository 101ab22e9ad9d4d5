/*
 * Draws a static picture into any DrawScope, taking every radius and offset from the shorter side
 * of the canvas so the figure stays square and centred whatever the drawing area. Stroke widths
 * are fixed in dp instead and do not scale.
 */
package su.synorix.els.lk

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Outlined circle with crossing lines, struck through by an X.
internal fun DrawScope.drawNetworkUnavailableIllustration() {
    // minDimension keeps the figure inside a non-square area; for example, a 200x120 px box gives
    // boxSize 120, so the backdrop radius is 0.46 × 120 = 55.2 px.
    val boxSize = size.minDimension
    val center = Offset(size.width / 2f, size.height / 2f)
    val line = Color(0xFF77838D)
    val slash = Color(0xFFEF7C22)

    drawCircle(
        color = Color(0xFFEAF6E5),
        radius = boxSize * 0.46f,
        center = center,
    )
    // The ring and the two crossing strokes share the grey colour and a 4dp stroke. The orange X
    // is drawn last with 6dp strokes, so it sits on top of them.
    drawCircle(
        color = line,
        radius = boxSize * 0.29f,
        center = center,
        style = Stroke(width = 4.dp.toPx()),
    )
    drawLine(
        color = line,
        start = Offset(center.x - boxSize * 0.26f, center.y + boxSize * 0.02f),
        end = Offset(center.x + boxSize * 0.26f, center.y + boxSize * 0.02f),
        strokeWidth = 4.dp.toPx(),
        cap = StrokeCap.Round,
    )
    drawLine(
        color = line,
        start = Offset(center.x, center.y - boxSize * 0.27f),
        end = Offset(center.x, center.y + boxSize * 0.25f),
        strokeWidth = 4.dp.toPx(),
        cap = StrokeCap.Round,
    )
    val slashInset = boxSize * 0.20f
    val slashTop = Offset(center.x - slashInset, center.y - boxSize * 0.22f)
    val slashBottom = Offset(center.x + slashInset, center.y + boxSize * 0.22f)
    drawLine(
        color = slash,
        start = slashTop,
        end = slashBottom,
        strokeWidth = 6.dp.toPx(),
        cap = StrokeCap.Round,
    )
    drawLine(
        color = slash,
        start = Offset(center.x + slashInset, center.y - boxSize * 0.22f),
        end = Offset(center.x - slashInset, center.y + boxSize * 0.22f),
        strokeWidth = 6.dp.toPx(),
        cap = StrokeCap.Round,
    )
}
