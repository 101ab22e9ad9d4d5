/*
 * Fills a lazy list with up to three items in a fixed order: a conditional status item, then a
 * summary item, then a rows item. Each item is built from the same shared MutableState holders and
 * callbacks, so a value one item writes is read by the others on the next recomposition. Only the
 * summary item receives the period name and the draft search and amount states. The status and
 * rows items get only the applied ones.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.PaymentsHistory

/**
 * currentHistory is a plain value captured at construction, not a state. The summary and rows
 * items receive this snapshot, while the status item gets only historyState.
 */
internal class PaymentHistoryListContent(
    private val isLoadingState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val apiClient: CabinetApiClient?,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val historyState: MutableState<PaymentsHistory?>,
    private val isLoadingMoreState: MutableState<Boolean>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val methodFilterState: MutableState<String>,
    private val searchAppliedState: MutableState<String>,
    private val amountMinAppliedState: MutableState<String>,
    private val amountMaxAppliedState: MutableState<String>,
    private val currentHistory: PaymentsHistory,
    private val periodNameState: MutableState<String>,
    private val searchDraftState: MutableState<String>,
    private val amountMinDraftState: MutableState<String>,
    private val amountMaxDraftState: MutableState<String>
) : Function1<LazyListScope, Unit> {
    /**
     * Items are appended in call order, so a shown status item always sits above the summary and
     * rows items.
     */
    override fun invoke(LazyColumn: LazyListScope) {
        // The status item is only shown while loading or when there is a message to display.
        if (isLoadingState.value || !messageState.value.isNullOrBlank()) {
            // The condition reads the state values when this function runs. The status item
            // therefore appears or disappears only when the list content is rebuilt.
            LazyColumn.item {
                PaymentHistoryStatusItem(
                    isLoadingState,
                    messageState,
                    apiClient,
                    period,
                    scope,
                    historyState,
                    isLoadingMoreState,
                    baseUrl,
                    onRefreshSession,
                    onAuthRequired,
                    methodFilterState,
                    searchAppliedState,
                    amountMinAppliedState,
                    amountMaxAppliedState,
                )(this)
            }
        }

        // The summary item is always added. It is the only one given both the draft and applied
        // search and amount states.
        LazyColumn.item {
            PaymentHistorySummaryItem(
                currentHistory,
                period,
                periodNameState,
                methodFilterState,
                searchDraftState,
                amountMinDraftState,
                amountMaxDraftState,
                searchAppliedState,
                amountMinAppliedState,
                amountMaxAppliedState,
                isLoadingState,
                apiClient,
                scope,
                historyState,
                isLoadingMoreState,
                messageState,
                baseUrl,
                onRefreshSession,
                onAuthRequired,
            )(this)
        }

        // The rows item is added unconditionally, including while loading or when a message is
        // shown.
        LazyColumn.item {
            PaymentHistoryRowsItem(
                currentHistory,
                isLoadingMoreState,
                apiClient,
                period,
                scope,
                historyState,
                isLoadingState,
                messageState,
                baseUrl,
                onRefreshSession,
                onAuthRequired,
                methodFilterState,
                searchAppliedState,
                amountMinAppliedState,
                amountMaxAppliedState,
            )(this)
        }
    }
}
