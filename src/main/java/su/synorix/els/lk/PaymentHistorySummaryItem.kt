/*
 * Renders the summary and filter card of the payment history list and supplies every callback that
 * the card needs. Filter inputs are kept in two tiers of holders: the draft holders are edited
 * through the change callbacks, and the applied holders are the ones passed to the loader. The
 * method filter has a single holder that both tiers use. The edit, apply and reset callbacks are
 * remembered with the holder objects as keys. The refresh action is rebuilt on every recomposition
 * and is given only the applied holders, so draft text reaches a reload only through them.
 */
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
    private val periodNameHolder: MutableState<String>,
    private val methodFilterHolder: MutableState<String>,
    private val searchDraftHolder: MutableState<String>,
    private val amountMinDraftHolder: MutableState<String>,
    private val amountMaxDraftHolder: MutableState<String>,
    private val searchAppliedHolder: MutableState<String>,
    private val amountMinAppliedHolder: MutableState<String>,
    private val amountMaxAppliedHolder: MutableState<String>,
    private val isLoadingHolder: MutableState<Boolean>,
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val historyHolder: MutableState<PaymentsHistory?>,
    private val isLoadingMoreHolder: MutableState<Boolean>,
    private val messageHolder: MutableState<String>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit
) {
    /**
     * Runs on each recomposition; each remember keeps its callback object across recompositions
     * and builds a new one only when one of its key holders is a different object, so the card
     * keeps getting the same callback instances while the holders stay the same.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Each delegated read here subscribes this composable to its holder, so a change to the
        // method filter or to any draft recomposes the item and passes the card the new value.
        val methodFilter by methodFilterHolder
        // The card is given only the draft values; the applied holders are never read in this
        // function and are only handed to the apply, reset and refresh callbacks.
        val searchDraft by searchDraftHolder
        // period is a fixed constructor value, and the period-selected callback writes only to
        // periodNameHolder, which is never read here; a new period reaches the card and the
        // refresh action only when this item is built again with it.
        val amountMinDraft by amountMinDraftHolder
        val amountMaxDraft by amountMaxDraftHolder
        // This is the same holder that the refresh action passes to the loader, so any change the
        // loader makes to the flag reaches the card through recomposition.
        val isLoading by isLoadingHolder
        // currentHistory is the value captured when this item was built. historyHolder is only
        // handed on to the loader and is not read here.
        PaymentHistorySummaryCard(
            currentHistory = currentHistory,
            period = period,
            methodFilter = methodFilter,
            searchDraft = searchDraft,
            amountMinDraft = amountMinDraft,
            amountMaxDraft = amountMaxDraft,
            isLoading = isLoading,
            onHistoryPeriodSelected = remember(periodNameHolder) { PaymentHistoryPeriodSelected(periodNameHolder) },
            onMethodFilterChange = remember(methodFilterHolder) { PaymentHistoryMethodFilterChanged(methodFilterHolder) },
            onSearchDraftChange = remember(searchDraftHolder) { PaymentHistorySearchDraftChanged(searchDraftHolder) },
            onAmountMinDraftChange = remember(amountMinDraftHolder) { PaymentHistoryAmountMinChanged(amountMinDraftHolder) },
            onAmountMaxDraftChange = remember(amountMaxDraftHolder) { PaymentHistoryAmountMaxChanged(amountMaxDraftHolder) },
            onApplyFilters = remember(
                searchAppliedHolder,
                searchDraftHolder,
                amountMinAppliedHolder,
                amountMinDraftHolder,
                amountMaxAppliedHolder,
                amountMaxDraftHolder
            ) {
                // Receives the draft and applied holders in pairs, but not methodFilterHolder and
                // none of the loader arguments, so within this function applying the filters and
                // starting a reload are separate callbacks.
                PaymentHistoryApplyFilters(
                    searchDraft = searchDraftHolder,
                    searchApplied = searchAppliedHolder,
                    amountMinDraft = amountMinDraftHolder,
                    amountMinApplied = amountMinAppliedHolder,
                    amountMaxDraft = amountMaxDraftHolder,
                    amountMaxApplied = amountMaxAppliedHolder
                )
            },
            onResetFilters = remember(
                methodFilterHolder,
                searchDraftHolder,
                searchAppliedHolder,
                amountMinDraftHolder,
                amountMinAppliedHolder,
                amountMaxDraftHolder,
                amountMaxAppliedHolder
            ) {
                // Reset also takes the method filter, which apply does not, so
                // methodFilterHolder is in this key list but not in the one above.
                PaymentHistoryResetFilters(
                    methodFilter = methodFilterHolder,
                    searchDraft = searchDraftHolder,
                    searchApplied = searchAppliedHolder,
                    amountMinDraft = amountMinDraftHolder,
                    amountMinApplied = amountMinAppliedHolder,
                    amountMaxDraft = amountMaxDraftHolder,
                    amountMaxApplied = amountMaxAppliedHolder
                )
            },
            onRefresh = PaymentHistoryRefreshAction(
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
                amountMaxAppliedHolder = amountMaxAppliedHolder
            )
        )
    }
}
