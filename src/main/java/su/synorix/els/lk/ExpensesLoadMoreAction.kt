/*
 * Requests more expenses history without a reset when invoked, by forwarding the screen's shared
 * state holders to loadExpensesHistory. Because it keeps all inputs as fields, it can be passed
 * anywhere a plain () -> Unit callback is expected.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ExpensesHistory

internal class ExpensesLoadMoreAction(
    private val apiClient: CabinetApiClient?,
    private val period: ExpenseHistoryPeriod,
    private val scope: CoroutineScope,
    private val historyState: MutableState<ExpensesHistory?>,
    private val isLoading: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val baseUrl: String,
    private val typeFilter: ExpenseTypeFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val searchApplied: MutableState<String>,
    private val amountMinApplied: MutableState<String>,
    private val amountMaxApplied: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Only applied filter states are passed, so values still in draft fields cannot affect
        // this request. reset = false is the only argument not taken from a field.
        loadExpensesHistory(
            apiClient = apiClient,
            period = period,
            scope = scope,
            history = historyState,
            isLoading = isLoading,
            isLoadingMore = isLoadingMore,
            message = message,
            baseUrl = baseUrl,
            typeFilter = typeFilter,
            onRefreshSession = onRefreshSession,
            onAuthRequired = onAuthRequired,
            searchApplied = searchApplied,
            amountMinApplied = amountMinApplied,
            amountMaxApplied = amountMaxApplied,
            reset = false
        )
    }
}
