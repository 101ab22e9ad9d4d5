/*
 * Wraps loadExpensesHistory as a no-argument callback, carrying the same fields as
 * ExpensesRefreshAction and calling it with the same arguments, so the two reload the history the
 * same way. Only the applied filter states reach the loader; values still in the draft states are
 * ignored until ApplyFiltersAction copies them over. Period and type filter are captured values,
 * so they reflect the selection at construction.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ExpensesHistory

// Reloads the expense history with the current filters.
internal class ReloadHistoryAction(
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
