/*
 * Wraps the close-other-sessions flow as a no-argument callback that the UI can hold. When
 * invoked, it marks the work as busy, clears any old message and runs the suspend call in the
 * given scope.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ProfileSessionsResult

internal class CloseOtherSessionsAction(
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val isClosingSessions: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val baseUrl: String,
    private val currentDeviceId: String?,
    private val onAuthRequired: () -> Unit,
    private val sessions: MutableState<ProfileSessionsResult?>,
    private val messageIsSuccess: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With no client, nothing happens, and the busy flag and message stay as they were.
        apiClient?.let { client ->
            isClosingSessions.value = true
            message.value = null
            scope.launch {
                closeOtherSessions(client, baseUrl, currentDeviceId, onAuthRequired, sessions, message, messageIsSuccess, isClosingSessions)
            }
        }
    }
}
