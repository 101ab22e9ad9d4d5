/*
 * Supplies the rows item of the expenses list from a history snapshot fixed at construction and a
 * load-more flag read from shared state.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ExpensesHistory

/**
 * Renders the history rows with a load-more control. That control is wired to an
 * ExpensesLoadMoreAction sharing this screen's state holders.
 */
internal class ExpensesRowsItem(
    private val currentHistory: ExpensesHistory,
    private val isLoadingMore: MutableState<Boolean>,
    private val apiClient: CabinetApiClient?,
    private val period: ExpenseHistoryPeriod,
    private val scope: CoroutineScope,
    private val historyState: MutableState<ExpensesHistory?>,
    private val isLoading: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val baseUrl: String,
    private val typeFilter: ExpenseTypeFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val searchApplied: MutableState<String>,
    private val amountMinApplied: MutableState<String>,
    private val amountMaxApplied: MutableState<String>
) {
    /**
     * Reading isLoadingMore.value during composition makes this item recompose when that flag
     * changes. The card receives the plain Boolean, not the state.
     */
    @Composable
    fun invoke() {
        // A new ExpensesLoadMoreAction is built on every recomposition because it is not wrapped
        // in remember. Each instance holds references to the same shared states, so every instance
        // behaves alike.
        ExpensesHistoryRowsCard(
            history = currentHistory,
            isLoadingMore = isLoadingMore.value,
            onLoadMore = ExpensesLoadMoreAction(
                apiClient = apiClient,
                period = period,
                scope = scope,
                historyState = historyState,
                isLoading = isLoading,
                isLoadingMore = isLoadingMore,
                message = message,
                baseUrl = baseUrl,
                typeFilter = typeFilter,
                onRefreshSession = onRefreshSession,
                onAuthRequired = onAuthRequired,
                searchApplied = searchApplied,
                amountMinApplied = amountMinApplied,
                amountMaxApplied = amountMaxApplied
            )
        )
    }
}
