package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ExpensesHistory

/**
 * Renders the summary card and its filter controls. It holds state holders rather than their
 * values, so the callbacks built here act on whatever those states contain when they fire.
 */
internal class ExpensesSummaryItem(
    private val currentHistory: ExpensesHistory,
    private val period: ExpenseHistoryPeriod,
    private val typeFilter: ExpenseTypeFilter,
    private val periodName: MutableState<String>,
    private val typeName: MutableState<String>,
    private val searchDraft: MutableState<String>,
    private val amountMinDraft: MutableState<String>,
    private val amountMaxDraft: MutableState<String>,
    private val searchApplied: MutableState<String>,
    private val amountMinApplied: MutableState<String>,
    private val amountMaxApplied: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val apiClient: CabinetApiClient,
    private val scope: CoroutineScope,
    private val historyState: MutableState<ExpensesHistory?>,
    private val isLoadingMore: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit
) {
    @Composable
    fun invoke() {
        ExpensesHistorySummaryCard(
            currentHistory = currentHistory,
            appliedPeriod = period,
            appliedTypeFilter = typeFilter,
            cardSearchDraft = readSearchDraft(searchDraft),
            cardAmountMinDraft = readAmountMinDraft(amountMinDraft),
            cardAmountMaxDraft = readAmountMaxDraft(amountMaxDraft),
            controlsBusy = readIsLoading(isLoading),
            onPeriodNameChanged = remember(periodName) { ExpensesPeriodNameSetter(periodName) },
            onTypeNameChanged = remember(typeName) { ExpensesTypeNameSetter(typeName) },
            onSearchDraftChanged = remember(searchDraft) { ExpensesSearchDraftSetter(searchDraft) },
            onAmountMinDraftChanged = remember(amountMinDraft) { ExpensesAmountMinDraftSetter(amountMinDraft) },
            onAmountMaxDraftChanged = remember(amountMaxDraft) { ExpensesAmountMaxDraftSetter(amountMaxDraft) },
            onApplyFilters = remember(
                searchApplied,
                searchDraft,
                amountMinApplied,
                amountMinDraft,
                amountMaxApplied,
                amountMaxDraft
            ) {
                ExpensesApplyFiltersAction(
                    searchDraft = searchDraft,
                    searchApplied = searchApplied,
                    amountMinDraft = amountMinDraft,
                    amountMinApplied = amountMinApplied,
                    amountMaxDraft = amountMaxDraft,
                    amountMaxApplied = amountMaxApplied
                )
            },
            onResetFilters = remember(
                typeName,
                searchDraft,
                searchApplied,
                amountMinDraft,
                amountMinApplied,
                amountMaxDraft,
                amountMaxApplied
            ) {
                ExpensesResetFiltersAction(
                    typeName = typeName,
                    searchDraft = searchDraft,
                    searchApplied = searchApplied,
                    amountMinDraft = amountMinDraft,
                    amountMinApplied = amountMinApplied,
                    amountMaxDraft = amountMaxDraft,
                    amountMaxApplied = amountMaxApplied
                )
            },
            onReloadWithSettings = ExpensesRefreshAction(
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
