package su.synorix.els.lk

internal object PinSetupSampleSkip {
    /**
     * Empty handler: skipping setup does nothing and stores no PIN.
     */
    fun onSkipSetup() {
    }
}
