package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.PaymentsHistory

// Loads the next part of the payment history with the currently applied filters.
internal class PaymentHistoryLoadMoreAction(
    private val apiClient: CabinetApiClient?,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val historyDelegate: MutableState<PaymentsHistory?>,
    private val isLoadingDelegate: MutableState<Boolean>,
    private val isLoadingMoreDelegate: MutableState<Boolean>,
    private val messageDelegate: MutableState<String>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val methodFilterDelegate: MutableState<String>,
    private val searchAppliedDelegate: MutableState<String>,
    private val amountMinAppliedDelegate: MutableState<String>,
    private val amountMaxAppliedDelegate: MutableState<String>
) : () -> Unit {
    /**
     * The arguments match the refresh action except for refresh = false, which asks
     * loadPaymentHistory for the next part of the history.
     */
    override fun invoke() {
        // These must stay the same filter holders the refresh action uses. Otherwise the next part
        // would be requested under different filters than the rows already shown.
        loadPaymentHistory(
            apiClient = apiClient,
            period = period,
            scope = scope,
            historyDelegate = historyDelegate,
            isLoadingDelegate = isLoadingDelegate,
            isLoadingMoreDelegate = isLoadingMoreDelegate,
            messageDelegate = messageDelegate,
            baseUrl = baseUrl,
            onRefreshSession = onRefreshSession,
            onAuthRequired = onAuthRequired,
            methodFilterDelegate = methodFilterDelegate,
            searchAppliedDelegate = searchAppliedDelegate,
            amountMinAppliedDelegate = amountMinAppliedDelegate,
            amountMaxAppliedDelegate = amountMaxAppliedDelegate,
            refresh = false
        )
    }
}
