package su.synorix.els.lk

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient

/**
 * Number of digits a phone must have after the +7 prefix, matching the ten x's in the +7 (xxx) xxx
 * xxxx hint.
 */
internal const val PhoneMaskLength = 10

/**
 * Checks run in order and the first failure shows its error and returns before any request is
 * sent.
 */
private fun resetPassword(
    scope: CoroutineScope,
    selectedUserId: MutableState<Int>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    client: CabinetApiClient,
    baseUrl: String,
    recoveryId: MutableState<Int>,
    recoveryToken: MutableState<String>,
    isPasswordChanged: MutableState<Boolean>,
) {
    // A selected user id of zero or less means no contract has been chosen.
    if (selectedUserIdOf(selectedUserId) <= 0) {
        showMessage(message, messageIsError, "Выберите договор для смены пароля.", isError = true)
        return
    }
    // Length counts characters, so "1234567" is rejected and "12345678" passes.
    if (passwordOf(password).length < 8) {
        showMessage(message, messageIsError, "Пароль должен быть не короче 8 символов.", isError = true)
        return
    }
    if (passwordOf(password) != passwordConfirmOf(passwordConfirm)) {
        showMessage(message, messageIsError, "Пароль и подтверждение не совпадают.", isError = true)
        return
    }
    // Marking the form as submitting before launching disables the primary button, so a second tap
    // cannot start a parallel request.
    setSubmitting(isSubmitting, true)
    setMessage(message, null)
    scope.launch {
        when (
            val result = client.passwordRecoveryReset(
                baseUrl,
                recoveryIdOf(recoveryId),
                recoveryTokenOf(recoveryToken),
                selectedUserIdOf(selectedUserId),
                passwordOf(password),
                passwordConfirmOf(passwordConfirm),
            )
        ) {
            is ApiResult.Success -> {
                // Set before the message so the success text appears together with the changed
                // state.
                setPasswordChanged(isPasswordChanged, true)
                showMessage(
                    message,
                    messageIsError,
                    result.value.message.ifBlank { "Пароль изменён. Теперь можно войти." },
                    isError = false,
                )
            }
            is ApiResult.Failure -> showMessage(message, messageIsError, result.message, isError = true)
        }
        // Runs after both the success and failure branches, so the button is enabled again either
        // way.
        setSubmitting(isSubmitting, false)
    }
}

/**
 * A phone with a wrong digit count shows an error and returns before any request is sent.
 */
private fun sendSupportRequest(
    scope: CoroutineScope,
    phoneDigits: MutableState<String>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    client: CabinetApiClient,
    baseUrl: String,
    supportComment: MutableState<String>,
    supportSent: MutableState<Boolean>,
) {
    // Exactly ten digits are required, e.g. "9001234567"; nine or eleven are rejected.
    if (phoneDigitsOf(phoneDigits).length != PhoneMaskLength) {
        showMessage(message, messageIsError, "Введите телефон в формате +7 (xxx) xxx xxxx.", isError = true)
        return
    }
    setSubmitting(isSubmitting, true)
    setMessage(message, null)
    scope.launch {
        when (
            val result = client.passwordRecoverySupport(
                baseUrl,
                recoveryPhoneForApi(phoneDigitsOf(phoneDigits)),
                supportCommentOf(supportComment),
            )
        ) {
            is ApiResult.Success -> {
                setSupportSent(supportSent, true)
                showMessage(
                    message,
                    messageIsError,
                    result.value.message.ifBlank { "Сообщение отправлено в поддержку. Специалист проверит данные и свяжется с вами." },
                    isError = false,
                )
            }
            is ApiResult.Failure -> showMessage(message, messageIsError, result.message, isError = true)
        }
        setSubmitting(isSubmitting, false)
    }
}

/** Основная кнопка экранов восстановления; во время отправки показывает индикатор и loadingText. */
@Composable
private fun RecoveryPrimaryButton(
    text: String,
    loadingText: String,
    isSubmitting: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabled while submitting even when the caller passes enabled = true.
    Button(
        onClick = onClick,
        enabled = enabled && !isSubmitting,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = pinGreen,
            contentColor = Color.White,
            disabledBackgroundColor = pinGreen.copy(alpha = 0.55f),
            disabledContentColor = Color.White.copy(alpha = 0.86f),
        ),
        elevation = ButtonDefaults.elevation(defaultElevation = 2.dp, pressedElevation = 3.dp, disabledElevation = 0.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        modifier = Modifier
            .height(44.dp)
            .widthIn(max = 360.dp)
            .fillMaxWidth(),
    ) {
        // The spinner and loadingText replace the normal text for as long as the request is in
        // flight.
        if (isSubmitting) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
            Text(loadingText, fontWeight = FontWeight.SemiBold)
        } else {
            Text(text, fontWeight = FontWeight.SemiBold)
        }
    }
}
