package su.synorix.els.lk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import su.synorix.els.lk.data.PasswordRecoveryUser

@Composable
private fun RecoveryLinkButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(
            contentColor = pinGreen,
            disabledContentColor = pinGreen.copy(alpha = 0.42f),
        ),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun RecoveryUserOption(
    user: PasswordRecoveryUser,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .widthIn(max = 360.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) Color(0xFFEAF7E3) else Color.White)
            .border(
                width = 1.dp,
                color = if (selected) pinGreen.copy(alpha = 0.55f) else pinBorder,
                shape = shape,
            ),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = user.displayName.ifBlank { user.login },
                color = if (selected) pinGreen else pinInk,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are skipped, so details may be an empty string.
            val details = listOfNotNull(
                user.contractNumber.takeIf { it.isNotBlank() }?.let { "Договор № $it" },
                user.login.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            Text(
                text = details,
                color = pinMutedInk,
                style = MaterialTheme.typography.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

private fun recoveryStepDescription(step: PasswordRecoveryStep): String =
    when (step) {
        PasswordRecoveryStep.Support -> "Опишите проблему, и мы отправим сообщение в поддержку."
        PasswordRecoveryStep.Phone -> "Введите мобильный телефон, указанный в договоре."
        PasswordRecoveryStep.Code -> "Введите последние 4 цифры номера, с которого поступил звонок."
        PasswordRecoveryStep.Password -> "Выберите договор и задайте новый пароль."
    }

// Keeps only digits, drops a leading country prefix (8 or 7) and limits to 10 digits.
private fun sanitizeRecoveryPhoneInput(value: String): String {
    // Runs on every edit, including re-reading already formatted text, so the "+7" prefix's 7
    // arrives as the first digit and is dropped here. Only one leading 8 or 7 is removed. Example:
    // "+7 (912) 345 6789" gives "9123456789".
    val digits = value.filter(Char::isDigit).let { raw ->
        when {
            raw.startsWith("8") -> raw.drop(1)
            raw.startsWith("7") -> raw.drop(1)
            else -> raw
        }
    }
    // Any digits beyond the tenth are discarded, so extra typing has no effect.
    return digits.take(10)
}

// Formats up to 10 digits progressively as "+7 (XXX) XXX XXXX".
private fun formatRecoveryPhone(digits: String): String {
    val normalized = digits.filter(Char::isDigit).take(10)
    // An empty input still shows the "+7 " prefix.
    if (normalized.isBlank()) return "+7 "
    val part1 = normalized.take(3)
    val part2 = normalized.drop(3).take(3)
    val part3 = normalized.drop(6).take(4)
    return buildString {
        append("+7 (")
        append(part1)
        // The bracket closes only once three digits exist. Example: "91234" gives "+7 (912) 34".
        if (normalized.length >= 3) append(")")
        if (part2.isNotBlank()) {
            append(" ")
            append(part2)
        }
        if (part3.isNotBlank()) {
            append(" ")
            append(part3)
        }
    }
}

private fun recoveryPhoneTextFieldValue(digits: String): TextFieldValue {
    val formatted = formatRecoveryPhone(digits)
    // The caret goes to the end because formatting inserts characters and would otherwise leave it
    // mid-number.
    return TextFieldValue(formatted, TextRange(formatted.length))
}

private fun recoveryPhoneForApi(digits: String): String {
    val normalized = digits.filter(Char::isDigit).take(10)
    // Only a complete 10-digit number gets the bracketed format, e.g. "+7 (912) 345 6789". A
    // partial one is sent as "+7 912".
    if (normalized.length == 10) {
        return buildString {
            append("+7 (")
            append(normalized.take(3))
            append(") ")
            append(normalized.drop(3).take(3))
            append(" ")
            append(normalized.drop(6).take(4))
        }
    }
    return "+7 $normalized"
}
