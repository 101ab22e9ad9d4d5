package su.synorix.els.lk

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.CabinetUser

/**
 * Both entries are complete at this many digits, and the confirmation step starts exactly when the
 * first PIN reaches it.
 */
private const val PIN_LENGTH = 5

@Composable
fun PinSetupScreen(
    user: CabinetUser,
    pin: String,
    pinConfirm: String,
    isSubmitting: Boolean,
    message: String?,
    onPinChange: (String) -> Unit,
    onPinConfirmChange: (String) -> Unit,
    onSubmit: (String, String) -> Unit,
    onSkip: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // This is set only while the delayed submit runs, so isBusy also covers that gap.
    var isCompletionPending by remember { mutableStateOf(false) }
    // A full first PIN moves input to the confirmation field. Dropping one of its digits, e.g.
    // 12345 to 1234, moves input back.
    val isConfirmStep = pin.length == PIN_LENGTH
    val activePin = if (isConfirmStep) pinConfirm else pin

    PinAccessScreen(
        title = "Создайте PIN",
        subtitle = "Для ${user.login}",
        hint = if (isConfirmStep) "Повторите PIN" else "Введите PIN",
        pinLength = activePin.length,
        message = message,
        isBusy = isSubmitting || isCompletionPending,
        onDigit = { digit ->
            if (!isSubmitting && !isCompletionPending && activePin.length < PIN_LENGTH) {
                if (isConfirmStep) {
                    val nextConfirmPin = sanitizePinInput(pinConfirm + digit)
                    onPinConfirmChange(nextConfirmPin)
                    if (nextConfirmPin.length == PIN_LENGTH) {
                        isCompletionPending = true
                        scope.launch {
                            // Submission waits 120 ms after the fifth confirmation digit. Until it
                            // returns, isCompletionPending turns digits and deletes into no-ops.
                            delay(120)
                            onSubmit(pin, nextConfirmPin)
                            isCompletionPending = false
                        }
                    }
                } else {
                    onPinChange(sanitizePinInput(pin + digit))
                }
            }
        },
        skipLabel = "Позже",
        onSkip = onSkip,
        icon = if (activePin.isNotEmpty() || isConfirmStep) Icons.AutoMirrored.Filled.Backspace else null,
        deleteLabel = "Удалить цифру",
        onDelete = remember(isSubmitting, isConfirmStep, pinConfirm, onPinConfirmChange, onPinChange, pin) {
            {
                if (!isSubmitting && !isCompletionPending) {
                    // An empty confirmation step steps back into the first PIN entry
                    when {
                        isConfirmStep && pinConfirm.isNotEmpty() -> onPinConfirmChange(pinConfirm.dropLast(1))
                        isConfirmStep -> onPinChange(pin.dropLast(1))
                        pin.isNotEmpty() -> onPinChange(pin.dropLast(1))
                    }
                }
            }
        }
    )
}
