package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.PasswordRecoveryUser

private fun readStep(state: MutableState<PasswordRecoveryStep>) =
    state.value

private fun readPhoneDigits(state: MutableState<String>) =
    state.value

private fun readCode(state: MutableState<String>) =
    state.value

private fun readRecoveryId(state: MutableState<Int>) =
    state.value

private fun writeRecoveryId(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readRecoveryToken(state: MutableState<String>) =
    state.value

private fun readSelectedUserId(state: MutableState<Int>) =
    state.value

private fun writeSelectedUserId(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readPassword(state: MutableState<String>) =
    state.value

private fun readPasswordConfirm(state: MutableState<String>) =
    state.value

private fun readPhoneInput(state: MutableState<String>) =
    state.value

private fun readIsSubmitting(state: MutableState<Boolean>) =
    state.value

private fun writeIsSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMessage(state: MutableState<String?>) =
    state.value

private fun readMessageIsError(state: MutableState<Boolean>) =
    state.value

private fun writeMessageIsError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsBusy(state: MutableState<Boolean>) =
    state.value

private fun writeIsBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsReady(state: MutableState<Boolean>) =
    state.value

private fun writeIsReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRecoveryUsers(state: MutableState<List<PasswordRecoveryUser>>) =
    state.value

private fun readPhoneTextValue(state: MutableState<TextFieldValue>) =
    state.value

private fun showMessage(
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    text: String,
    isError: Boolean,
) {
    writeMessage(message, text)
    writeMessageIsError(messageIsError, isError)
}

private fun updatePhoneInput(
    phoneDigits: MutableState<String>,
    phoneTextValue: MutableState<TextFieldValue>,
    message: MutableState<String?>,
    value: TextFieldValue,
) {
    // Digits are stored first and the field text is rebuilt from them, so the visible formatting
    // always matches the stored digits, whatever the user pasted or typed.
    writePhoneDigits(phoneDigits, sanitizeRecoveryPhoneInput(value.text))
    writePhoneTextValue(
        phoneTextValue,
        recoveryPhoneTextFieldValue(readPhoneDigits(phoneDigits)),
    )
    // Any earlier message is cleared on each edit.
    writeMessage(message, null)
}

private fun requestCode(
    scope: CoroutineScope,
    phoneDigits: MutableState<String>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    client: CabinetApiClient,
    baseUrl: String,
    recoveryId: MutableState<Int>,
    recoveryToken: MutableState<String>,
    phoneTextValue: MutableState<TextFieldValue>,
    code: MutableState<String>,
    step: MutableState<PasswordRecoveryStep>,
) {
    // Ten digits match the ten x's in the hint format. Shorter or longer input stops here without
    // a request.
    if (readPhoneDigits(phoneDigits).length != 10) {
        showMessage(
            message,
            messageIsError,
            "Введите телефон в формате +7 (xxx) xxx xxxx.",
            true,
        )
        return
    }
    // The flag is set before launching and reset only after the result is handled, so it spans the
    // whole request.
    writeIsSubmitting(isSubmitting, true)
    writeMessage(message, null)
    scope.launch {
        when (val result = client.passwordRecoveryStart(baseUrl, recoveryPhoneForApi(readPhoneDigits(phoneDigits)))) {
            is ApiResult.Success -> {
                writeRecoveryId(recoveryId, result.value.recoveryId)
                writeRecoveryToken(recoveryToken, result.value.token)
                // A non-blank phone from the server replaces the user's entry and is reformatted
                // the same way. A blank one keeps the user's entry.
                result.value.phone.takeIf { it.isNotBlank() }?.let { returnedPhone ->
                    writePhoneDigits(phoneDigits, sanitizeRecoveryPhoneInput(returnedPhone))
                    writePhoneTextValue(
                        phoneTextValue,
                        recoveryPhoneTextFieldValue(readPhoneDigits(phoneDigits)),
                    )
                }
                // The code is cleared so the Code step always starts empty, even after an earlier
                // attempt.
                writeCode(code, "")
                writeStep(step, PasswordRecoveryStep.Code)
                // A blank server message falls back to the built-in call instruction.
                showMessage(
                    message,
                    messageIsError,
                    result.value.message.ifBlank {
                        "Сейчас поступит звонок. Введите последние 4 цифры номера, с которого он поступил."
                    },
                    false,
                )
            }

            is ApiResult.Failure -> showMessage(message, messageIsError, result.message, true)
        }
        // This runs after either branch, so the flag is cleared on success and on failure.
        writeIsSubmitting(isSubmitting, false)
    }
}

private fun verifyCode(
    scope: CoroutineScope,
    recoveryId: MutableState<Int>,
    recoveryToken: MutableState<String>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    step: MutableState<PasswordRecoveryStep>,
    code: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    client: CabinetApiClient,
    baseUrl: String,
    recoveryUsers: MutableState<List<PasswordRecoveryUser>>,
    selectedUserId: MutableState<Int>,
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
) {
    // A non-positive id or blank token means no recovery was started. The user is sent back to the
    // Phone step instead of calling verify.
    if (readRecoveryId(recoveryId) <= 0 || readRecoveryToken(recoveryToken).isBlank()) {
        showMessage(
            message,
            messageIsError,
            "Запрос восстановления не найден. Запросите новый звонок.",
            true,
        )
        writeStep(step, PasswordRecoveryStep.Phone)
        return
    }
    // Exactly four characters are required. Any other length is rejected locally.
    if (readCode(code).length != 4) {
        showMessage(
            message,
            messageIsError,
            "Введите 4 последние цифры номера звонка.",
            true,
        )
        return
    }
    writeIsSubmitting(isSubmitting, true)
    writeMessage(message, null)
    scope.launch {
        when (
            val result = client.passwordRecoveryVerify(
                baseUrl = baseUrl,
                recoveryId = readRecoveryId(recoveryId),
                token = readRecoveryToken(recoveryToken),
                verificationCode = readCode(code),
            )
        ) {
            is ApiResult.Success -> {
                writeRecoveryUsers(recoveryUsers, result.value.users)
                // The first returned user is preselected. An empty list leaves 0, the same value
                // that counts as no id above.
                writeSelectedUserId(selectedUserId, result.value.users.firstOrNull()?.id ?: 0)
                // Both password fields are cleared so the Password step never shows values from an
                // earlier attempt.
                writePassword(password, "")
                writePasswordConfirm(passwordConfirm, "")
                writeStep(step, PasswordRecoveryStep.Password)
                showMessage(
                    message,
                    messageIsError,
                    result.value.message.ifBlank {
                        "Телефон подтверждён. Задайте новый пароль."
                    },
                    false,
                )
            }

            is ApiResult.Failure -> showMessage(message, messageIsError, result.message, true)
        }
        // This runs after either branch, so the flag is cleared on success and on failure.
        writeIsSubmitting(isSubmitting, false)
    }
}
