package su.synorix.els.lk

internal object PreviewLambda4_3 {
    /**
     * Ignores both PINs; nothing gets stored.
     */
    fun onSubmit(pin: String, pinConfirm: String) {
    }
}
