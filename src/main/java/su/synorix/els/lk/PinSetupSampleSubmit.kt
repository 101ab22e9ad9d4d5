package su.synorix.els.lk

internal object PinSetupSampleSubmit {
    /**
     * Ignores both PINs; nothing gets stored.
     */
    fun onSubmit(pin: String, pinConfirm: String) {
    }
}
