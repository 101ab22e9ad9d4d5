package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.PaymentsHistory

// Reloads the payment history with the currently applied filters.
internal class PaymentHistoryRefreshAction(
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
     * refresh = true is the only difference from PaymentHistoryLoadMoreAction. This flag makes the
     * call reload the history rather than request the next part.
     */
    override fun invoke() {
        // Only the applied search and amount holders are passed, never the drafts. Text still
        // being typed does not affect the load until it is applied. The holders go in rather than
        // their current values.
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
            refresh = true
        )
    }
}
