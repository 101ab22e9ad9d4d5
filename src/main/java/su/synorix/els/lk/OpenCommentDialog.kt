package su.synorix.els.lk

import androidx.compose.runtime.MutableState

import su.synorix.els.lk.data.SupportTicket

private class OpenCommentDialog(
    private val commentTicket: MutableState<SupportTicket?>,
    private val commentText: MutableState<String>,
    private val commentDialogMessage: MutableState<String?>
) : (SupportTicket) -> Unit {
    override fun invoke(ticket: SupportTicket) {
        commentTicket.value = ticket
        // Clears the text and message so a draft or result from the previous ticket does not carry
        // over.
        commentText.value = ""
        commentDialogMessage.value = null
    }
}
