package su.synorix.els.lk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Keypad of the PIN screen: three digit rows, then a row with the left action,
// the zero key and the right action.
@Composable
fun PinKeyboard(
    enabled: Boolean,
    onDigit: (String) -> Unit,
    leftLabel: String,
    onLeftAction: () -> Unit,
    rightIcon: ImageVector?,
    rightContentDescription: String,
    onRightAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    val rows = listOf(
        listOf(PinDigitKey("1"), PinDigitKey("2"), PinDigitKey("3")),
        listOf(PinDigitKey("4"), PinDigitKey("5"), PinDigitKey("6")),
        listOf(PinDigitKey("7"), PinDigitKey("8"), PinDigitKey("9"))
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        rows.forEach { rowKeys ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every key has weight 1f, like the three cells of the bottom row, so the columns
                // line up across all four rows.
                rowKeys.forEach { key ->
                    PinNumberButton(
                        key = key,
                        enabled = enabled,
                        onClick = { onDigit(key.number) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        // Uses the same 7.dp spacing as the digit rows so gaps stay even.
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            TextButton(
                onClick = onLeftAction,
                modifier = Modifier.weight(1f).height(72.dp),
                enabled = enabled,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = PinGreen,
                    disabledContentColor = PinGreen.copy(alpha = 0.42f)
                )
            ) {
                Text(
                    text = leftLabel,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp
                )
            }

            // Zero goes through the same onDigit path as the other digits.
            PinNumberButton(
                key = PinDigitKey("0"),
                enabled = enabled,
                onClick = { onDigit("0") },
                modifier = Modifier.weight(1f)
            )

            // Enabled only when an icon is given, so an empty right slot can't fire onRightAction.
            // It still takes a third of the row, which keeps zero in the middle column.
            TextButton(
                onClick = onRightAction,
                modifier = Modifier.weight(1f).height(72.dp),
                enabled = enabled && rightIcon != null,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = PinGreen,
                    disabledContentColor = PinGreen.copy(alpha = 0.34f)
                )
            ) {
                // With no icon the button renders empty but keeps its width and 72.dp height.
                if (rightIcon != null) {
                    Icon(
                        imageVector = rightIcon,
                        contentDescription = rightContentDescription,
                        modifier = Modifier.size(38.dp)
                    )
                }
            }
        }
    }
}
