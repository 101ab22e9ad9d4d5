package su.synorix.els.lk

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Full-screen backdrop for the PIN screen: gradients with diagonal grid lines.
@Composable
fun PinWebBackground() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val width = size.width
        val height = size.height
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(Color(0xFF07111E), Color(0xFF050A13), Color(0xFF020510)),
                start = Offset.Zero,
                end = Offset(width * 1.35f, height * 1.15f)
            )
        )
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF0B3B7A).copy(alpha = 0.45f), Color.Transparent),
                center = Offset(width * 0.48f, height * 0.40f),
                radius = width * 0.75f
            )
        )
        val tint = Color(0xFF244469).copy(alpha = 0.13f)
        val spacing = 24.dp.toPx()
        for (index in 0 until 40) {
            // Offset shifts each line along the diagonal; index 0 starts at -0.35 × height, and
            // each line moves one spacing further, so 40 lines span 39 × 24dp = 936dp.
            val offset = (index * spacing) - (height * 0.35f)
            // Endpoints lie 15% beyond the canvas edges so lines run off-screen instead of ending
            // visibly.
            drawLine(
                color = tint,
                start = Offset((-width * 0.15f) - offset, height),
                end = Offset(width * 1.15f, (-height * 0.15f) - offset),
                strokeWidth = 1.dp.toPx()
            )
        }
        // Drawn last so the vignette also dims the grid lines beneath it.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.Transparent,
                    Color.White.copy(alpha = 0.025f),
                    Color.Black.copy(alpha = 0.26f)
                ),
                center = Offset(width * 0.5f, height * 0.15f),
                radius = width * 0.95f
            )
        )
    }
}

// Row of five PIN cells; the first filledCount cells are highlighted.
@Composable
fun PinIndicators(filledCount: Int) {
    // Capped at 320dp; at that width, four 7dp gaps leave each cell (320 − 28) / 5 = 58.4dp.
    Row(
        modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Always five cells; filledCount ≤ 0 highlights none, ≥ 5 highlights all.
        repeat(5) { index ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(54.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .border(1.dp, pinBorder, RoundedCornerShape(13.dp))
                    .background(if (index < filledCount) pinGreen else pinPanel)
            )
        }
    }
}
