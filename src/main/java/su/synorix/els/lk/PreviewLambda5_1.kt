package su.synorix.els.lk

internal object PreviewLambda5_1 {
    /**
     * Ignores input, so pin stays "123" in the preview.
     */
    fun onPinChange(it: String) {
    }
}
