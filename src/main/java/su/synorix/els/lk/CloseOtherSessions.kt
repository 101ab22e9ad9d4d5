/*
 * Asks the API to close all other sessions of the profile and records the outcome in shared
 * Compose state. On success it stores the new session list and a success message. On failure it
 * stores the error message, except for a 401, which only calls the auth callback.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ProfileSessionsResult

internal suspend fun closeOtherSessions(
    client: CabinetApiClient,
    baseUrl: String,
    currentDeviceId: String?,
    onAuthRequired: () -> Unit,
    sessions: MutableState<ProfileSessionsResult?>,
    message: MutableState<String?>,
    messageIsSuccess: MutableState<Boolean>,
    isClosingSessions: MutableState<Boolean>
) {
    when (val response = client.closeOtherProfileSessions(baseUrl, currentDeviceId.orEmpty())) {
        is ApiResult.Success -> {
            sessions.value = response.value
            // Example: 2 web sessions plus 1 mobile session gives 3, so the count message is
            // shown. With 0, the server's message is used, or a fixed fallback if that message is
            // blank.
            val closed = response.value.closedWebCount + response.value.closedMobileCount
            message.value = if (closed > 0) "Закрыто сеансов: $closed." else response.value.message.ifBlank { "Других активных сеансов нет." }
            messageIsSuccess.value = true
        }
        is ApiResult.Failure -> {
            if (response.statusCode == 401) {
                onAuthRequired()
            } else {
                message.value = response.message
                messageIsSuccess.value = false
            }
        }
    }
    // This runs after either branch, so the busy flag is cleared even after a 401.
    isClosingSessions.value = false
}
