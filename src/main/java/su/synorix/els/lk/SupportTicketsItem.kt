package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.SupportTicket
import su.synorix.els.lk.data.SupportTickets

/**
 * Builds the ticket list card and wires its callbacks to the shared state holders. Expand, comment
 * and load-more actions therefore change the same state the rest of the screen reads.
 */
private class SupportTicketsItem(
    private val currentSupport: SupportTickets,
    private val commentText: MutableState<String>,
    private val expandedTicketIds: MutableState<Set<Int>>,
    private val isLoadingMore: MutableState<Boolean>,
    private val commentTicket: MutableState<SupportTicket?>,
    private val commentDialogMessage: MutableState<String?>,
    private val apiClient: CabinetApiClient,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val support: MutableState<SupportTickets?>,
    private val isLoading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val baseUrl: String,
    private val status: SupportStatusFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val appliedSearch: MutableState<String>,
    private val messageIsSuccess: MutableState<Boolean>
) {
    /**
     * Reading expandedTicketIds.value and isLoadingMore.value here ties this card to those states.
     * The callback objects are rebuilt each time it runs, but they all hold the same state
     * holders, so they act on shared state.
     */
    @Composable
    fun invoke(item: LazyItemScope) =
        SupportTicketListCard(
            tickets = currentSupport,
            expandedTicketIds = expandedTicketIds.value,
            isLoadingMore = isLoadingMore.value,
            onToggleExpanded = ToggleTicketExpanded(expandedTicketIds),
            onAddComment = OpenCommentDialog(
                commentTicket = commentTicket,
                commentText = commentText,
                commentDialogMessage = commentDialogMessage
            ),
            onLoadMore = RefreshSupportAction(
                apiClient = apiClient,
                period = period,
                scope = scope,
                support = support,
                isLoading = isLoading,
                isLoadingMore = isLoadingMore,
                message = message,
                baseUrl = baseUrl,
                status = status,
                onRefreshSession = onRefreshSession,
                onAuthRequired = onAuthRequired,
                appliedSearch = appliedSearch,
                messageIsSuccess = messageIsSuccess
            )
        )
}
