package su.synorix.els.lk

internal object CabinetAppSampleLogout {
    /**
     * Empty handler: logging out has no effect here.
     */
    fun onLogout() {
    }
}
