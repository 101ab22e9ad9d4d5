package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.SupportTicket
import su.synorix.els.lk.data.SupportTickets

/**
 * Builds the support list in a fixed order: optional message item, then the filter item, then the
 * tickets item. Only the message item is conditional.
 */
private class SupportScreenLazyContent(
    private val isLoading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val messageIsSuccess: MutableState<Boolean>,
    private val apiClient: CabinetApiClient,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val support: MutableState<SupportTickets?>,
    private val isLoadingMore: MutableState<Boolean>,
    private val baseUrl: String,
    private val status: SupportStatusFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val appliedSearch: MutableState<String>,
    private val currentSupport: SupportTickets?,
    private val showCreateDialog: MutableState<Boolean>,
    private val periodName: MutableState<String>,
    private val statusName: MutableState<String>,
    private val searchInput: MutableState<String>,
    private val createDialogMessage: MutableState<String?>,
    private val createDialogSuccess: MutableState<Boolean>,
    private val commentText: MutableState<String>,
    private val expandedTicketIds: MutableState<Set<Int>>,
    private val commentTicket: MutableState<SupportTicket?>,
    private val commentDialogMessage: MutableState<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        run l1@{
            // The message item is shown while loading or when there is a non-blank message
            if (!isLoading.value) {
                val mutableState: MutableState<String?> = message
                val sequence: CharSequence? = mutableState.value
                if (sequence == null || sequence.isBlank()) {
                    // This leaves only the labelled run, so the filter and tickets items below are
                    // still added.
                    return@l1
                }
            }
            lazyColumn.item {
                SupportMessageItem(
                    isSuccess = messageIsSuccess,
                    message = message,
                    isLoading = isLoading,
                    apiClient = apiClient,
                    period = period,
                    scope = scope,
                    support = support,
                    isLoadingMore = isLoadingMore,
                    baseUrl = baseUrl,
                    status = status,
                    onRefreshSession = onRefreshSession,
                    onAuthRequired = onAuthRequired,
                    appliedSearch = appliedSearch,
                )
            }
        }
        val items: @Composable LazyItemScope.() -> Unit = item@{
            // Here message is the create-dialog message, not the screen message given to the other
            // two items.
            SupportFilterItem(
                currentSupport = currentSupport,
                period = period,
                status = status,
                showCreateDialog = showCreateDialog,
                periodName = periodName,
                statusName = statusName,
                searchInput = searchInput,
                appliedSearch = appliedSearch,
                isLoading = isLoading,
                message = createDialogMessage,
                messageIsSuccess = createDialogSuccess,
            )
        }
        // With no key and no content type, identity is the item's position, which shifts when the
        // message item is present.
        lazyColumn.item(null, null, items)
        val items2: @Composable LazyItemScope.() -> Unit = item2@{
            // currentSupport is a value fixed when this object is built, while support is the live
            // state. Both are passed.
            SupportTicketsItem(
                currentSupport = currentSupport,
                commentText = commentText,
                expandedTicketIds = expandedTicketIds,
                isLoadingMore = isLoadingMore,
                commentTicket = commentTicket,
                commentMessage = commentDialogMessage,
                apiClient = apiClient,
                period = period,
                scope = scope,
                support = support,
                isLoading = isLoading,
                message = message,
                baseUrl = baseUrl,
                status = status,
                onRefreshSession = onRefreshSession,
                onAuthRequired = onAuthRequired,
                appliedSearch = appliedSearch,
                messageIsSuccess = messageIsSuccess,
            )
        }
        lazyColumn.item(null, null, items2)
    }
}
