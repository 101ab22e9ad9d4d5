/*
 * Builds the sessions-management card for a lazy list entry from the current values of the shared
 * state holders. It wires in three actions: reload the profile, close all other sessions and close
 * one session. All three receive the same message, success-flag and sessions holders, so the last
 * one to write decides the message shown. The two close actions also write the list the card
 * reads.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.DashboardSummary
import su.synorix.els.lk.data.ProfileSessionsResult

internal class ProfileSessionsItem(
    private val isSubmitting: Boolean,
    private val onLogout: () -> Unit,
    private val sessions: MutableState<ProfileSessionsResult?>,
    private val isClosingSessions: MutableState<Boolean>,
    private val closingSessionId: MutableState<String?>,
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val baseUrl: String,
    private val currentDeviceId: String?,
    private val summary: MutableState<DashboardSummary?>,
    private val messageIsSuccess: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    // The .value reads happen inside the composable, so changes to these states recompose the
    // card. The action objects are rebuilt on each call from the current constructor values.
    ProfileSessionsManageCard(
        sessions = sessions.value,
        isClosingSessions = isClosingSessions.value,
        closingSessionId = closingSessionId.value,
        isSubmitting = isSubmitting,
        onRefreshSessions = ReloadProfileAction(apiClient, scope, isLoading, message, onRefreshSession, onAuthRequired, baseUrl, currentDeviceId, summary, sessions, messageIsSuccess),
        onLogout = onLogout,
        onCloseOtherSessions = CloseOtherSessionsAction(apiClient, scope, isClosingSessions, message, baseUrl, currentDeviceId, onAuthRequired, sessions, messageIsSuccess),
        onCloseSession = CloseSessionAction(apiClient, scope, closingSessionId, message, baseUrl, currentDeviceId, onAuthRequired, sessions, messageIsSuccess)
    )
    }
}
