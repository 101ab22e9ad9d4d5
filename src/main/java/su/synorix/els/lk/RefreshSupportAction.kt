package su.synorix.els.lk

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.SupportTickets

/**
 * Wraps loadSupport as a no-argument callback that holds every argument it needs.
 */
private class RefreshSupportAction(
    private val apiClient: CabinetApiClient,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val support: MutableState<SupportTickets?>,
    private val isLoading: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val baseUrl: String,
    private val status: SupportStatusFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val appliedSearch: MutableState<String>,
    private val messageIsSuccess: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The trailing false follows named arguments without a name. Kotlin accepts this only
        // while each named argument sits in its declared position, so reordering them stops this
        // call compiling.
        loadSupport(
            apiClient = apiClient,
            period = period,
            scope = scope,
            support = support,
            isLoading = isLoading,
            isLoadingMore = isLoadingMore,
            message = message,
            baseUrl = baseUrl,
            status = status,
            onRefreshSession = onRefreshSession,
            onAuthRequired = onAuthRequired,
            appliedSearch = appliedSearch,
            messageIsSuccess = messageIsSuccess,
            false
        )
    }
}
