package su.synorix.els.lk

internal object PreviewLambda5_3 {
    /**
     * Empty handler: the entered PIN is never checked here.
     */
    fun onUnlock() {
    }
}
