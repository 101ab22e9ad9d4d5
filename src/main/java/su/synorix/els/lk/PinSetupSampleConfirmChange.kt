package su.synorix.els.lk

internal object PinSetupSampleConfirmChange {
    /**
     * Ignores input, so pinConfirm stays empty in the preview.
     */
    fun onConfirmPinChange(it: String) {
    }
}
