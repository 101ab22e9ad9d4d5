package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.SupportTickets

/**
 * Retry callback that reruns loadSupport with the filters and state holders captured at
 * construction.
 */
private class SupportScreenRetryLoad(
    private val apiClient: CabinetApiClient,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val support: MutableState<SupportTickets>,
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
        // Every retry passes reset = true. Period, status and baseUrl are fixed when this object
        // is built, while appliedSearch is passed as live state.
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
            reset = true
        )
    }
}
