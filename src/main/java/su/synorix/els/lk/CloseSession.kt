/*
 * Closes one chosen session through the API and stores the outcome in shared state. On success
 * that is the returned list with the server's message or a fallback; on failure it is the error
 * message.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ProfileSession
import su.synorix.els.lk.data.ProfileSessionsResult

internal suspend fun closeSession(
    client: CabinetApiClient,
    baseUrl: String,
    currentDeviceId: String?,
    session: ProfileSession,
    onAuthRequired: () -> Unit,
    sessions: MutableState<ProfileSessionsResult?>,
    message: MutableState<String?>,
    messageIsSuccess: MutableState<Boolean>,
    closingSessionId: MutableState<String?>
) {
    when (val response = client.closeProfileSession(baseUrl, currentDeviceId.orEmpty(), session)) {
        is ApiResult.Success -> {
            sessions.value = response.value
            message.value = response.value.message.ifBlank { "Сеанс закрыт." }
            messageIsSuccess.value = true
        }
        is ApiResult.Failure -> {
            // A 401 leaves the message and success flag as they were and defers to the auth
            // callback.
            if (response.statusCode == 401) {
                onAuthRequired()
            } else {
                message.value = response.message
                messageIsSuccess.value = false
            }
        }
    }
    // Clearing the id on each path ends the per-row busy mark that the action set before
    // launching.
    closingSessionId.value = null
}
