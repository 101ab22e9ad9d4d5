/*
 * Adapts loadExpensesHistory to a no-argument callback by holding every value it passes on. The
 * period and type filter are plain values fixed at construction, so a new selection needs a new
 * instance. The applied filters and the history, loading and message fields are passed as
 * MutableState holders, so later edits to them are still seen by the loader.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ExpensesHistory

// Refresh callback of the status strip: reloads the expense history.
internal class ExpensesRefreshAction(
    private val apiClient: CabinetApiClient?,
    private val period: ExpenseHistoryPeriod,
    private val scope: CoroutineScope,
    private val historyState: MutableState<ExpensesHistory?>,
    private val isLoadingState: MutableState<Boolean>,
    private val isLoadingMoreState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val baseUrl: String,
    private val typeFilter: ExpenseTypeFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val searchAppliedState: MutableState<String>,
    private val amountMinAppliedState: MutableState<String>,
    private val amountMaxAppliedState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The call is identical to the one in ReloadHistoryAction, including the trailing true.
        loadExpensesHistory(
            apiClient,
            period,
            scope,
            historyState,
            isLoadingState,
            isLoadingMoreState,
            messageState,
            baseUrl,
            typeFilter,
            onRefreshSession,
            onAuthRequired,
            searchAppliedState,
            amountMinAppliedState,
            amountMaxAppliedState,
            true,
        )
    }
}
