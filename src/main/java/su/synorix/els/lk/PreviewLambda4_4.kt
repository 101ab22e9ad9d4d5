package su.synorix.els.lk

internal object PreviewLambda4_4 {
    /**
     * Empty handler: skipping setup does nothing and stores no PIN.
     */
    fun onDone() {
    }
}
