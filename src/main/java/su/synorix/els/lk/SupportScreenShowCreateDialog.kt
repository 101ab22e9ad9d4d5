package su.synorix.els.lk

import androidx.compose.runtime.MutableState

private class SupportScreenShowCreateDialog(
    private val createDialogMessage: MutableState<String?>,
    private val createDialogSuccess: MutableState<Boolean>,
    private val showCreateDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Clears the previous result before showing, so the dialog never opens with an old message.
     */
    override fun invoke() {
        createDialogMessage.value = null
        createDialogSuccess.value = false
        showCreateDialog.value = true
    }
}
