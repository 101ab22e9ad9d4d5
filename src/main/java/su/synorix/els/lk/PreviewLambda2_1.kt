package su.synorix.els.lk

internal object PreviewLambda2_1 {
    /**
     * Empty handler: logging out has no effect here.
     */
    fun onLogout() {
    }
}
