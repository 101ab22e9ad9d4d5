package su.synorix.els.lk

import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.PaymentsHistory

// Reloads the payment history from scratch with the currently applied filters.
internal class PaymentHistoryReloadAction(
    private val apiClient: CabinetApiClient?,
    private val period: HistoryPeriod,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val history: androidx.compose.runtime.MutableState<PaymentsHistory?>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val isLoadingMore: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val methodFilter: androidx.compose.runtime.MutableState<String>,
    private val searchApplied: androidx.compose.runtime.MutableState<String>,
    private val amountMinApplied: androidx.compose.runtime.MutableState<String>,
    private val amountMaxApplied: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so their order must match loadPaymentHistory's parameters. The state
        // holders are passed rather than their values, so each call sees the filters as they are
        // at that moment.
        loadPaymentHistory(
            apiClient,
            period,
            scope,
            history,
            isLoading,
            isLoadingMore,
            message,
            baseUrl,
            onRefreshSession,
            onAuthRequired,
            methodFilter,
            searchApplied,
            amountMinApplied,
            amountMaxApplied,
            true
        )
    }
}
