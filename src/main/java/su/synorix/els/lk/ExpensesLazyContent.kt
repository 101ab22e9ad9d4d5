/*
 * Fills a lazy list with up to three items for the expenses screen: a status item, a summary item
 * with filters, and the history rows. Every item gets the same MutableState holders, so a loading
 * flag, message or applied filter changed through one item is seen by the others and by the loads
 * they start. currentHistory is a plain value fixed when this object is built, so the summary and
 * rows show the same snapshot.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ExpensesHistory

/**
 * Implements (LazyListScope) -> Unit, which Kotlin accepts where a LazyListScope.() -> Unit
 * builder is expected, so an instance can serve directly as list content.
 */
internal class ExpensesLazyContent(
    private val isLoading: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val apiClient: CabinetApiClient?,
    private val period: ExpenseHistoryPeriod,
    private val scope: CoroutineScope,
    private val historyState: MutableState<ExpensesHistory?>,
    private val isLoadingMore: MutableState<Boolean>,
    private val baseUrl: String,
    private val typeFilter: ExpenseTypeFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val searchApplied: MutableState<String>,
    private val amountMinApplied: MutableState<String>,
    private val amountMaxApplied: MutableState<String>,
    private val currentHistory: ExpensesHistory,
    private val periodName: MutableState<String>,
    private val typeName: MutableState<String>,
    private val searchDraft: MutableState<String>,
    private val amountMinDraft: MutableState<String>,
    private val amountMaxDraft: MutableState<String>
) : (LazyListScope) -> Unit {
    /**
     * The states are read at list-building time, so the status item's presence follows their
     * values when the content is built. Items are always added in the order status, summary, rows.
     */
    override fun invoke(listScope: LazyListScope) {
        // Status item is shown only while loading or when there is a message to display
        if (isLoading.value || !message.value.isNullOrBlank()) {
            // No item has a key, so when this item appears or disappears the summary and rows
            // items each move one position.
            listScope.item {
                // This content takes the LazyItemScope as its argument, so it is invoked with
                // this, unlike the other two items.
                ExpensesScreenItemContent(
                    isLoadingState = isLoading,
                    messageState = message,
                    apiClient = apiClient,
                    period = period,
                    scope = scope,
                    historyState = historyState,
                    isLoadingMoreState = isLoadingMore,
                    baseUrl = baseUrl,
                    typeFilter = typeFilter,
                    onRefreshSession = onRefreshSession,
                    onAuthRequired = onAuthRequired,
                    searchAppliedState = searchApplied,
                    amountMinAppliedState = amountMinApplied,
                    amountMaxAppliedState = amountMaxApplied
                ).invoke(this)
            }
        }
        // Added on every build, even while loading, and given both draft and applied filter
        // states.
        listScope.item {
            ExpensesSummaryItem(
                currentHistory = currentHistory,
                period = period,
                typeFilter = typeFilter,
                periodName = periodName,
                typeName = typeName,
                searchDraft = searchDraft,
                amountMinDraft = amountMinDraft,
                amountMaxDraft = amountMaxDraft,
                searchApplied = searchApplied,
                amountMinApplied = amountMinApplied,
                amountMaxApplied = amountMaxApplied,
                isLoading = isLoading,
                apiClient = apiClient,
                scope = scope,
                historyState = historyState,
                isLoadingMore = isLoadingMore,
                message = message,
                baseUrl = baseUrl,
                onRefreshSession = onRefreshSession,
                onAuthRequired = onAuthRequired
            ).invoke()
        }
        // Also added on every build; it gets only applied filter states, never drafts, so its
        // load-more requests use the last applied filters rather than unsaved edits.
        listScope.item {
            ExpensesRowsItem(
                currentHistory = currentHistory,
                isLoadingMore = isLoadingMore,
                apiClient = apiClient,
                period = period,
                scope = scope,
                historyState = historyState,
                isLoading = isLoading,
                message = message,
                baseUrl = baseUrl,
                typeFilter = typeFilter,
                onRefreshSession = onRefreshSession,
                onAuthRequired = onAuthRequired,
                searchApplied = searchApplied,
                amountMinApplied = amountMinApplied,
                amountMaxApplied = amountMaxApplied
            ).invoke()
        }
    }
}
