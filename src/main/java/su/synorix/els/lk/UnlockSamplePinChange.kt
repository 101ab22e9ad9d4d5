package su.synorix.els.lk

internal object UnlockSamplePinChange {
    /**
     * Ignores input, so pin stays "123" in the preview.
     */
    fun onPinChange(it: String) {
    }
}
