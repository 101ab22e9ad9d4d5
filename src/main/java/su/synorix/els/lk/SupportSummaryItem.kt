package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import su.synorix.els.lk.data.SupportTickets

/**
 * Holds the screen's state holders so the summary card's callbacks can write back into them. The
 * card itself receives only their current values.
 */
private class SupportSummaryItem(
    private val currentSupport: SupportTickets,
    private val period: HistoryPeriod,
    private val status: SupportStatusFilter,
    private val showCreateDialog: MutableState<Boolean>,
    private val periodName: MutableState<String>,
    private val statusName: MutableState<String>,
    private val searchInput: MutableState<String>,
    private val appliedSearch: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val createDialogMessage: MutableState<String?>,
    private val createDialogSuccess: MutableState<Boolean>
) {
    /**
     * Before the create dialog opens, the last message and success flag are cleared. Applying a
     * search stores the trimmed input. Reset clears both the input and the applied filter so they
     * stay equal.
     */
    @Composable
    fun invoke(item: LazyItemScope) =
        SupportSummaryCard(
            tickets = currentSupport,
            period = period,
            status = status,
            searchInput = searchInput.value,
            isLoading = isLoading.value,
            onCreateTicket = {
                createDialogMessage.value = null
                createDialogSuccess.value = false
                showCreateDialog.value = true
            },
            onPeriodChange = { value -> periodName.value = value.name },
            onStatusChange = { value -> statusName.value = value.name },
            onSearchChange = { value -> searchInput.value = value },
            onSearchApply = { appliedSearch.value = searchInput.value.trim() },
            onSearchReset = {
                searchInput.value = ""
                appliedSearch.value = ""
            }
        )
}
