package su.synorix.els.lk

internal object PreviewLambda4_1 {
    /**
     * Ignores typed input, so pin stays "12" in the preview.
     */
    fun onPinChange(it: String) {
    }
}
