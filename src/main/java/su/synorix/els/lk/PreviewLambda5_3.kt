package su.synorix.els.lk

internal object PreviewLambda5_3 {
    /**
     * Empty handler: biometric unlock never succeeds here.
     */
    fun onUnlock() {
    }
}
