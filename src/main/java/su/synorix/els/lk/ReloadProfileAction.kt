/*
 * Exposes loadProfile as a no-argument callback that holds every argument it needs, so the card
 * can trigger a refresh without knowing them.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.DashboardSummary
import su.synorix.els.lk.data.ProfileSessionsResult

internal class ReloadProfileAction(
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val baseUrl: String,
    private val currentDeviceId: String?,
    private val summary: MutableState<DashboardSummary?>,
    private val sessions: MutableState<ProfileSessionsResult?>,
    private val messageIsSuccess: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Unlike the close actions, it does not check for a null client or set any state itself;
        // every argument is passed to loadProfile as it is.
        loadProfile(apiClient, scope, isLoading, message, onRefreshSession, onAuthRequired, baseUrl, currentDeviceId, summary, sessions, messageIsSuccess)
    }
}
