/*
 * Connects the summary card of the expenses screen to the screen's state. The card shows draft
 * filter values and the loading flag, and its change callbacks write into the draft states.
 * ApplyFiltersAction is built from both draft and applied states, while the reload receives only
 * applied ones. Period and type selections go to periodName and typeName; period and typeFilter
 * arrive here as already resolved values.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ExpensesHistory

/**
 * Search and both amount bounds exist twice: drafts feed the card's input fields, and applied
 * copies feed the requests.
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
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val historyState: MutableState<ExpensesHistory?>,
    private val isLoadingMore: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit
) {
    /**
     * Draft values and isLoading are read during composition, so typing into a field or a change
     * in loading recomposes this item.
     */
    @Composable
    fun invoke() {
        // The callbacks are remembered with the state objects as keys, so they are rebuilt only
        // when a different MutableState instance is passed, not when a value inside changes.
        // onRefresh is not remembered and is rebuilt on every recomposition.
        ExpensesHistorySummaryCard(
            history = currentHistory,
            period = period,
            typeFilter = typeFilter,
            search = searchDraft.value,
            amountMin = amountMinDraft.value,
            amountMax = amountMaxDraft.value,
            isLoading = isLoading.value,
            onPeriodSelected = remember(periodName) { PeriodSelected(periodName) },
            onTypeSelected = remember(typeName) { TypeSelected(typeName) },
            onSearchChange = remember(searchDraft) { SearchDraftChanged(searchDraft) },
            onAmountMinChange = remember(amountMinDraft) { AmountMinDraftChanged(amountMinDraft) },
            onAmountMaxChange = remember(amountMaxDraft) { AmountMaxDraftChanged(amountMaxDraft) },
            onApplyFilters = remember(
                searchApplied,
                searchDraft,
                amountMinApplied,
                amountMinDraft,
                amountMaxApplied,
                amountMaxDraft
            ) {
                // Its key list holds exactly the six states it is built from, so a new holder for
                // any of them yields a fresh action.
                ApplyFiltersAction(
                    searchDraftState = searchDraft,
                    searchAppliedState = searchApplied,
                    amountMinDraftState = amountMinDraft,
                    amountMinAppliedState = amountMinApplied,
                    amountMaxDraftState = amountMaxDraft,
                    amountMaxAppliedState = amountMaxApplied
                )
            },
            onClearFilters = remember(
                typeName,
                searchDraft,
                searchApplied,
                amountMinDraft,
                amountMinApplied,
                amountMaxDraft,
                amountMaxApplied
            ) {
                // It receives typeName but not periodName, so it has no handle on the period
                // selection. Its keys match its seven arguments.
                ResetFiltersAction(
                    typeNameState = typeName,
                    searchDraftState = searchDraft,
                    searchAppliedState = searchApplied,
                    amountMinDraftState = amountMinDraft,
                    amountMinAppliedState = amountMinApplied,
                    amountMaxDraftState = amountMaxDraft,
                    amountMaxAppliedState = amountMaxApplied
                )
            },
            onRefresh = ReloadHistoryAction(
                apiClient = apiClient,
                period = period,
                scope = scope,
                historyState = historyState,
                isLoadingState = isLoading,
                isLoadingMoreState = isLoadingMore,
                messageState = message,
                baseUrl = baseUrl,
                typeFilter = typeFilter,
                onRefreshSession = onRefreshSession,
                onAuthRequired = onAuthRequired,
                searchAppliedState = searchApplied,
                amountMinAppliedState = amountMinApplied,
                amountMaxAppliedState = amountMaxApplied
            )
        )
    }
}
