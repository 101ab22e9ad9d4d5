package su.synorix.els.lk

internal object PinSetupSamplePinChange {
    /**
     * Ignores typed input, so pin stays "12" in the preview.
     */
    fun onPinChange(it: String) {
    }
}
