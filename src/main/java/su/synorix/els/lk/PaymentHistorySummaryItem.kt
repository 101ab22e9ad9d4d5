package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.PaymentsHistory

// List item with the history summary and the filter controls.
internal class PaymentHistorySummaryItem(
    private val currentHistory: PaymentsHistory?,
    private val period: HistoryPeriod,
    private val periodNameDelegate: MutableState<String>,
    private val methodFilterDelegate: MutableState<String>,
    private val searchDraftDelegate: MutableState<String>,
    private val amountMinDraftDelegate: MutableState<String>,
    private val amountMaxDraftDelegate: MutableState<String>,
    private val searchAppliedDelegate: MutableState<String>,
    private val amountMinAppliedDelegate: MutableState<String>,
    private val amountMaxAppliedDelegate: MutableState<String>,
    private val isLoadingDelegate: MutableState<Boolean>,
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val historyDelegate: MutableState<PaymentsHistory?>,
    private val isLoadingMoreDelegate: MutableState<Boolean>,
    private val messageDelegate: MutableState<String>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit
) {
    /**
     * Reading the delegates with by inside this composable subscribes the item to them. Editing a
     * draft, the method filter or the loading flag recomposes the card.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The method filter has no draft/applied pair. The same holder is shown here and handed to
        // the loader, so a change counts on the next load without pressing apply.
        val methodFilter by methodFilterDelegate
        val searchDraft by searchDraftDelegate
        val amountMinDraft by amountMinDraftDelegate
        val amountMaxDraft by amountMaxDraftDelegate
        // This is the same holder the refresh action passes to the loader, so the card can reflect
        // a load it started.
        val isLoading by isLoadingDelegate
        // currentHistory is the value captured when this item was built. historyDelegate is only
        // handed on to the loader and is not read here.
        PaymentHistorySummaryCard(
            currentHistory = currentHistory,
            period = period,
            methodFilter = methodFilter,
            searchDraft = searchDraft,
            amountMinDraft = amountMinDraft,
            amountMaxDraft = amountMaxDraft,
            isLoading = isLoading,
            onPeriodNameChange = remember(periodNameDelegate) { PaymentHistoryPeriodSelected(periodNameDelegate) },
            onMethodFilterChange = remember(methodFilterDelegate) { PaymentHistoryMethodFilterChanged(methodFilterDelegate) },
            onSearchDraftChange = remember(searchDraftDelegate) { PaymentHistorySearchDraftChanged(searchDraftDelegate) },
            onAmountMinDraftChange = remember(amountMinDraftDelegate) { PaymentHistoryAmountMinChanged(amountMinDraftDelegate) },
            onAmountMaxDraftChange = remember(amountMaxDraftDelegate) { PaymentHistoryAmountMaxChanged(amountMaxDraftDelegate) },
            onApplyFilters = remember(
                searchAppliedDelegate,
                searchDraftDelegate,
                amountMinAppliedDelegate,
                amountMinDraftDelegate,
                amountMaxAppliedDelegate,
                amountMaxDraftDelegate
            ) {
                // The keys cover every draft and applied holder the callback captures. The
                // callback is rebuilt only when a holder is replaced, not when a value in it
                // changes.
                PaymentHistoryApplyFilters(
                    searchDraft = searchDraftDelegate,
                    searchApplied = searchAppliedDelegate,
                    amountMinDraft = amountMinDraftDelegate,
                    amountMinApplied = amountMinAppliedDelegate,
                    amountMaxDraft = amountMaxDraftDelegate,
                    amountMaxApplied = amountMaxAppliedDelegate
                )
            },
            onResetFilters = remember(
                methodFilterDelegate,
                searchDraftDelegate,
                searchAppliedDelegate,
                amountMinDraftDelegate,
                amountMinAppliedDelegate,
                amountMaxDraftDelegate,
                amountMaxAppliedDelegate
            ) {
                // Reset also takes the method filter, which apply does not, so
                // methodFilterDelegate is in this key list but not in the one above.
                PaymentHistoryResetFilters(
                    methodFilter = methodFilterDelegate,
                    searchDraft = searchDraftDelegate,
                    searchApplied = searchAppliedDelegate,
                    amountMinDraft = amountMinDraftDelegate,
                    amountMinApplied = amountMinAppliedDelegate,
                    amountMaxDraft = amountMaxDraftDelegate,
                    amountMaxApplied = amountMaxAppliedDelegate
                )
            },
            onRefresh = PaymentHistoryRefreshAction(
                apiClient = apiClient,
                period = period,
                scope = scope,
                historyDelegate = historyDelegate,
                isLoadingDelegate = isLoadingDelegate,
                isLoadingMoreDelegate = isLoadingMoreDelegate,
                messageDelegate = messageDelegate,
                baseUrl = baseUrl,
                onRefreshSession = onRefreshSession,
                onAuthRequired = onAuthRequired,
                methodFilterDelegate = methodFilterDelegate,
                searchAppliedDelegate = searchAppliedDelegate,
                amountMinAppliedDelegate = amountMinAppliedDelegate,
                amountMaxAppliedDelegate = amountMaxAppliedDelegate
            )
        )
    }
}
