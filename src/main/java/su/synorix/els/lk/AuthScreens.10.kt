package su.synorix.els.lk

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.CabinetUser

@Composable
fun UnlockScreen(
    user: CabinetUser,
    pin: String,
    isSubmitting: Boolean,
    message: String?,
    onPinChange: (String) -> Unit,
    onUnlockByPin: (String) -> Unit,
    onUnlockByBiometric: () -> Unit,
    onUsePassword: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var isAnimatingSuccess by remember { mutableStateOf(false) }
    // Either flag blocks digit entry and deletion, so the PIN can't change while it is being
    // checked.
    val pinBusy = isSubmitting || isAnimatingSuccess
    // Offer biometric unlock as soon as the screen is shown for this user
    LaunchedEffect(user.id, user.login) {
        onUnlockByBiometric()
    }

    fun addDigit(digit: String) {
        if (pinBusy || pin.length >= 5) return
        val nextPin = sanitizePinInput(pin + digit)
        onPinChange(nextPin)
        if (nextPin.length == 5) {
            // Set before the coroutine starts, so taps during the pause see pinBusy and are
            // ignored, and no sixth digit is added.
            isAnimatingSuccess = true
            scope.launch {
                // Brief pause before submitting, so the fifth PIN dot can show on screen first.
                delay(120)
                onUnlockByPin(nextPin)
                isAnimatingSuccess = false
            }
        }
    }

    fun removeDigit() {
        if (!pinBusy && pin.isNotEmpty()) {
            onPinChange(pin.dropLast(1))
        }
    }

    // With digits entered, the bottom button deletes one. With an empty PIN, it retries biometric
    // unlock.
    val isDeleteMode = pin.isNotEmpty()
    PinAccessScreen(
        title = "Вы вошли как,\n${user.displayName.ifBlank { user.login }}",
        subtitle = null,
        hint = "Подтвердите биометрию или введите PIN",
        pinLength = pin.length,
        message = message,
        isBusy = pinBusy,
        onDigitClick = ::addDigit,
        backLabel = "Не могу\nвойти",
        onBack = onUsePassword,
        bottomIcon = if (isDeleteMode) Icons.AutoMirrored.Filled.Backspace else Icons.Filled.Fingerprint,
        bottomLabel = if (isDeleteMode) "Удалить цифру" else "Биометрия",
        onBottomClick = {
            if (isDeleteMode) removeDigit() else onUnlockByBiometric()
        }
    )
}
