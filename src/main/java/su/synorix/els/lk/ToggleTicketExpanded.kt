package su.synorix.els.lk

import androidx.compose.runtime.MutableState

private class ToggleTicketExpanded(
    private val expandedTicketIds: MutableState<Set<Int>>
) : (Int) -> Unit {
    override fun invoke(ticketId: Int) {
        // A new set is assigned rather than the old one being changed, so the state holder sees a
        // new value. Toggling an id twice restores the set.
        expandedTicketIds.value = if (expandedTicketIds.value.contains(ticketId)) {
            expandedTicketIds.value - ticketId
        } else {
            expandedTicketIds.value + ticketId
        }
    }
}
