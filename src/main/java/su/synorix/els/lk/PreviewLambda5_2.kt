package su.synorix.els.lk

internal object PreviewLambda5_2 {
    /**
     * Ignores the entered PIN; nothing is checked here.
     */
    fun onUnlockByPin(it: String) {
    }
}
