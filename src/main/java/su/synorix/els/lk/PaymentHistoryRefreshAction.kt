/*
 * Packages loadPaymentHistory with refresh = true as an object of type () -> Unit, which
 * PaymentHistorySummaryItem gives to its card as onRefresh. Every collaborator is fixed at
 * construction and invoke forwards them as they are, so the class keeps no state apart from those
 * references. The filter holders are shared MutableState objects, so a refresh started after the
 * apply or reset callbacks have written to them passes the loader holders that already carry the
 * newer values.
 */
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
     * Each call starts a new loader invocation; nothing here merges or skips repeated taps.
     */
    override fun invoke() {
        // refresh = true is the single difference from PaymentHistoryLoadMoreAction, and no draft
        // holders are passed, so text that has been typed but not applied cannot reach the loader
        // through this action.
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
            refresh = true
        )
    }
}
