/*
 * Adapts the single-session close flow to a callback that takes the tapped session, so each row
 * can pass itself in.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ProfileSession
import su.synorix.els.lk.data.ProfileSessionsResult

internal class CloseSessionAction(
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val closingSessionId: MutableState<String?>,
    private val message: MutableState<String?>,
    private val baseUrl: String,
    private val currentDeviceId: String?,
    private val onAuthRequired: () -> Unit,
    private val sessions: MutableState<ProfileSessionsResult?>,
    private val messageIsSuccess: MutableState<Boolean>,
) : (ProfileSession) -> Unit {
    override fun invoke(session: ProfileSession) {
        // The session's id is stored before launching so the UI can tell which row is busy, and
        // closeSession resets it to null when the request finishes. A null client makes the call
        // do nothing.
        apiClient?.let { client ->
            closingSessionId.value = session.id
            message.value = null
            scope.launch {
                closeSession(client, baseUrl, currentDeviceId, session, onAuthRequired, sessions, message, messageIsSuccess, closingSessionId)
            }
        }
    }
}
