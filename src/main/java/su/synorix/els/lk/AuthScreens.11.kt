package su.synorix.els.lk

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PinWebBackground() {
    Box(Modifier.fillMaxSize()) {
        // The offsets push both circles past the screen edges, so only part of each shows as a
        // corner arc.
        Box(
            Modifier
                .align(Alignment.TopStart)
                .offset(x = (-218).dp, y = (-240).dp)
                .size(460.dp)
                .clip(CircleShape)
                .background(pinGreenDark.copy(alpha = 0.10f))
        )
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .offset(x = 180.dp, y = 130.dp)
                .size(620.dp)
                .clip(CircleShape)
                .background(pinGreenLight.copy(alpha = 0.66f))
        )
    }
}

@Composable
fun PinAccessScreen(
    title: String,
    subtitle: String?,
    prompt: String,
    filledCount: Int,
    message: String?,
    isSubmitting: Boolean,
    onDigit: (String) -> Unit,
    leftLabel: String,
    onLeftAction: () -> Unit,
    rightIcon: ImageVector,
    rightContentDescription: String,
    onRightAction: () -> Unit
) {
    // Children draw in order: gradient first, circles over it, then the content on top.
    Box(Modifier.fillMaxSize().background(pinBackgroundBrush())) {
        PinWebBackground()
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 36.dp, bottom = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(pinPanel)
                    .border(1.dp, pinBorder, RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.logo_zelenaya_app),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp)
                )
            }
            Spacer(Modifier.height(28.dp))
            Text(
                title,
                modifier = Modifier.fillMaxWidth(),
                color = pinInk,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                lineHeight = 42.sp
            )
            // The spacer sits inside the check, so a null or blank subtitle leaves no empty gap.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(subtitle, modifier = Modifier.fillMaxWidth(), color = pinMutedInk, style = MaterialTheme.typography.subtitle1)
            }
            Spacer(Modifier.height(30.dp))
            Text(
                prompt,
                modifier = Modifier.fillMaxWidth(),
                color = pinGreen,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp
            )
            Spacer(Modifier.height(14.dp))
            PinIndicators(filledCount)
            // Same for the message: without one, the dots keep their place under the prompt.
            if (!message.isNullOrBlank()) {
                Spacer(Modifier.height(14.dp))
                Text(message, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colors.error, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.body2)
            }
            // Takes all leftover height so the keyboard sits at the bottom and the text block
            // stays at the top.
            Spacer(Modifier.weight(1f))
            // Keys are passed disabled while isSubmitting is true.
            PinKeyboard(
                enabled = !isSubmitting,
                onDigit = onDigit,
                leftLabel = leftLabel,
                onLeftAction = onLeftAction,
                rightIcon = rightIcon,
                rightContentDescription = rightContentDescription,
                onRightAction = onRightAction,
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth()
            )
        }
    }
}

@Composable
fun PinIndicators(filledCount: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Always four dots whatever filledCount is; a count of zero or less fills none, and four
        // or more fills all of them.
        repeat(4) { index ->
            val active = index < filledCount
            Box(
                modifier = Modifier
                    .size(if (active) 14.dp else 12.dp)
                    .clip(CircleShape)
                    .background(if (active) pinGreenDark else pinInputBorder)
                    .then(if (active) Modifier else Modifier.border(1.dp, pinInputBorder, CircleShape))
            )
        }
    }
}
