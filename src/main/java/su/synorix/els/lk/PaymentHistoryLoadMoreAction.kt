/*
 * Wraps one call to loadPaymentHistory with refresh = false in an object of type () -> Unit, so
 * the rows card can take it directly as its onLoadMore callback. The constructor captures the
 * client, period, scope, session callbacks and the state holders, and invoke hands them on
 * unchanged. The filter holders are captured as MutableState objects rather than as their values,
 * so the loader can read the filters applied at the time of the call rather than at construction.
 */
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
    private val historyHolder: MutableState<PaymentsHistory?>,
    private val isLoadingHolder: MutableState<Boolean>,
    private val isLoadingMoreHolder: MutableState<Boolean>,
    private val messageHolder: MutableState<String>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val methodFilterHolder: MutableState<String>,
    private val searchAppliedHolder: MutableState<String>,
    private val amountMinAppliedHolder: MutableState<String>,
    private val amountMaxAppliedHolder: MutableState<String>
) : () -> Unit {
    /**
     * Takes no arguments, so every invocation repeats the same call with the same references;
     * nothing in this class tracks whether an earlier load is still running.
     */
    override fun invoke() {
        // refresh = false is the only argument not taken from the constructor, and it is the one
        // difference from PaymentHistoryRefreshAction, which passes the same holders otherwise.
        loadPaymentHistory(
            apiClient = apiClient,
            period = period,
            scope = scope,
            historyHolder = historyHolder,
            isLoadingHolder = isLoadingHolder,
            isLoadingMoreHolder = isLoadingMoreHolder,
            messageHolder = messageHolder,
            baseUrl = baseUrl,
            onRefreshSession = onRefreshSession,
            onAuthRequired = onAuthRequired,
            methodFilterHolder = methodFilterHolder,
            searchAppliedHolder = searchAppliedHolder,
            amountMinAppliedHolder = amountMinAppliedHolder,
            amountMaxAppliedHolder = amountMaxAppliedHolder,
            refresh = false
        )
    }
}
