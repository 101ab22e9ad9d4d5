/*
 * Renders the status strip row of the payment history list, showing the loading flag and message.
 * It keeps every dependency loadPaymentHistory needs and, on each composition, wraps them in a new
 * PaymentHistoryReloadAction that it hands to DashboardStatusStrip. Because that action holds the
 * state objects rather than their values, a reload uses whichever filters are applied at the
 * moment it runs.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.PaymentsHistory

internal class PaymentHistoryStatusItem(
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val apiClient: CabinetApiClient?,
    private val period: HistoryPeriod,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val history: androidx.compose.runtime.MutableState<PaymentsHistory?>,
    private val isLoadingMore: androidx.compose.runtime.MutableState<Boolean>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val methodFilter: androidx.compose.runtime.MutableState<String>,
    private val searchApplied: androidx.compose.runtime.MutableState<String>,
    private val amountMinApplied: androidx.compose.runtime.MutableState<String>,
    private val amountMaxApplied: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading isLoading and message here makes the strip recompose when either changes. The
        // named arguments below matter because this class lists its parameters in a different
        // order from PaymentHistoryReloadAction.
        DashboardStatusStrip(
            isLoading.value,
            message.value,
            PaymentHistoryReloadAction(
                apiClient = apiClient,
                period = period,
                scope = scope,
                history = history,
                isLoading = isLoading,
                isLoadingMore = isLoadingMore,
                message = message,
                baseUrl = baseUrl,
                onRefreshSession = onRefreshSession,
                onAuthRequired = onAuthRequired,
                methodFilter = methodFilter,
                searchApplied = searchApplied,
                amountMinApplied = amountMinApplied,
                amountMaxApplied = amountMaxApplied
            )
        )
    }
}
