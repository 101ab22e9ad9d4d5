/*
 * Builds a lazy-list item that renders the password change form and submits it through the API
 * client. The three field values and the busy flag live in caller-owned MutableState holders, and
 * the card writes into them through remembered setters. On submit the form is marked busy and the
 * request runs in the given scope. The result then clears the fields with a success message, hands
 * off to onAuthRequired on a 401, or shows the failure text.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient

internal fun ProfilePasswordItem(
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    isPasswordBusy: MutableState<Boolean>,
    apiClient: CabinetApiClient?,
    scope: CoroutineScope,
    message: MutableState<String?>,
    baseUrl: String,
    onAuthRequired: () -> Unit,
    messageIsSuccess: MutableState<Boolean>
): @Composable LazyItemScope.() -> Unit = {
    ProfilePasswordCard(
        currentPassword = currentPassword.value,
        newPassword = newPassword.value,
        confirmPassword = confirmPassword.value,
        isPasswordBusy = isPasswordBusy.value,
        onCurrentPasswordChange = remember(currentPassword) { { value: String -> currentPassword.value = value } },
        onNewPasswordChange = remember(newPassword) { { value: String -> newPassword.value = value } },
        onConfirmPasswordChange = remember(confirmPassword) { { value: String -> confirmPassword.value = value } },
        onSubmit = {
            val client = apiClient
            if (client != null) {
                // Set before launching, so the card sees isPasswordBusy as true while the request
                // is pending; with a null apiClient, submit changes nothing.
                isPasswordBusy.value = true
                // Clears any earlier message so an old result is not shown during the new request.
                message.value = null
                scope.launch {
                    // The field values are read here inside the coroutine, at launch time, not
                    // when the handler was created.
                    val result = client.changeProfilePassword(
                        baseUrl,
                        currentPassword.value,
                        newPassword.value,
                        confirmPassword.value
                    )
                    when (result) {
                        is ApiResult.Success -> {
                            // Clear the form after a successful change
                            currentPassword.value = ""
                            newPassword.value = ""
                            confirmPassword.value = ""
                            // A blank server message, whether empty or only whitespace, falls back
                            // to the fixed success text.
                            message.value = result.value.message.ifBlank { "Пароль обновлён." }
                            messageIsSuccess.value = true
                        }
                        is ApiResult.Failure -> {
                            // On 401 no message is written, and messageIsSuccess keeps whatever
                            // value it had before.
                            if (result.statusCode == 401) {
                                onAuthRequired()
                            } else {
                                message.value = result.message
                                messageIsSuccess.value = false
                            }
                        }
                    }
                    // Reached after both success and failure, including the 401 path, so the form
                    // is unlocked in either case.
                    isPasswordBusy.value = false
                }
            }
        }
    )
}
