package su.synorix.els.lk

internal object UnlockSamplePinUnlock {
    /**
     * Ignores the entered PIN; nothing is checked here.
     */
    fun onUnlockByPin(it: String) {
    }
}
