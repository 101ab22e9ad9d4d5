package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.SupportTickets

/**
 * Header item of the support list: either a success message or the loading/error strip with a
 * retry action.
 */
private class SupportScreenStatusItem(
    private val messageIsSuccess: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val apiClient: CabinetApiClient,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val support: MutableState<SupportTickets>,
    private val isLoadingMore: MutableState<Boolean>,
    private val baseUrl: String,
    private val status: SupportStatusFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val appliedSearch: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Read once so the null check, blank check and displayed text all see the same value.
        val currentMessage = message.value
        // Only a non-blank success message takes this branch. A null, blank or non-success message
        // falls through to the strip.
        if (messageIsSuccess.value && currentMessage != null && currentMessage.isNotBlank()) {
            PaymentMessage(
                message = currentMessage,
                success = true
            )
        } else {
            DashboardStatusStrip(
                isLoading = isLoading.value,
                message = message.value,
                onRetry = SupportScreenRetryLoad(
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
                    messageIsSuccess = messageIsSuccess
                )
            )
        }
    }
}
