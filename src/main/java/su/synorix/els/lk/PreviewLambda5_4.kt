package su.synorix.els.lk

internal object PreviewLambda5_4 {
    /**
     * Empty handler: going back to sign-in does nothing here.
     */
    fun onBackToSignIn() {
    }
}
