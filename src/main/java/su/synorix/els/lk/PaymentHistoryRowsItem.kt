/*
 * Renders one lazy-list item made of PaymentHistoryRowsCard and connects the card's onLoadMore to
 * a PaymentHistoryLoadMoreAction. The item carries a fixed history value together with every
 * holder and callback that the loader needs. When it is invoked, the only state it reads is the
 * loading-more flag. Loaded rows reach the screen because the caller builds a new item from the
 * updated historyHolder value, while the in-progress flag reaches it through recomposition of this
 * same item.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.PaymentsHistory

// List item with the payment rows and the "load more" action.
internal class PaymentHistoryRowsItem(
    private val currentHistory: PaymentsHistory?,
    private val isLoadingMoreHolder: MutableState<Boolean>,
    private val apiClient: CabinetApiClient?,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val historyHolder: MutableState<PaymentsHistory?>,
    private val isLoadingHolder: MutableState<Boolean>,
    private val messageHolder: MutableState<String>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val methodFilterHolder: MutableState<String>,
    private val searchAppliedHolder: MutableState<String>,
    private val amountMinAppliedHolder: MutableState<String>,
    private val amountMaxAppliedHolder: MutableState<String>
) {
    /**
     * Runs on each recomposition of the item, and each run builds a new
     * PaymentHistoryLoadMoreAction, because here the action is not wrapped in remember as the
     * callbacks in PaymentHistorySummaryItem are.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading through the delegate subscribes this composable to the holder, so when the
        // loader changes isLoadingMoreHolder the item recomposes and the card gets the new flag
        // even though currentHistory stays the same; the same holder object is also given to the
        // action, so the flag shown and the flag set are one state.
        val isLoadingMore by isLoadingMoreHolder
        // The card gets currentHistory as fixed when this item was constructed. The loader writes
        // new rows into historyHolder, and the card sees them only through a newly built item.
        PaymentHistoryRowsCard(
            currentHistory = currentHistory,
            isLoadingMore = isLoadingMore,
            onLoadMore = PaymentHistoryLoadMoreAction(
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
