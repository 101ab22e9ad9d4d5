package su.synorix.els.lk

internal object PreviewLambda4_2 {
    /**
     * Ignores input, so pinConfirm stays empty in the preview.
     */
    fun onConfirmPinChange(it: String) {
    }
}
