/*
 * Composable list item that renders DashboardStatusStrip from the current loading flag and message
 * and wires its refresh callback to a history reload. It holds the same loader arguments as
 * ExpensesRefreshAction only to forward them. Reading isLoadingState and messageState during
 * composition subscribes the item to both, so Compose redraws the strip whenever either value
 * changes.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.ExpensesHistory

// List item showing the loading/message status strip with a refresh action.
internal class ExpensesScreenItemContent(
    private val isLoadingState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val apiClient: CabinetApiClient?,
    private val period: ExpenseHistoryPeriod,
    private val scope: CoroutineScope,
    private val historyState: MutableState<ExpensesHistory?>,
    private val isLoadingMoreState: MutableState<Boolean>,
    private val baseUrl: String,
    private val typeFilter: ExpenseTypeFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val searchAppliedState: MutableState<String>,
    private val amountMinAppliedState: MutableState<String>,
    private val amountMaxAppliedState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // A new ExpensesRefreshAction is built on each recomposition; it keeps no state of its own
        // beyond the references passed in.
        DashboardStatusStrip(
            isLoadingState.value,
            messageState.value,
            ExpensesRefreshAction(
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
            ),
        )
    }
}
