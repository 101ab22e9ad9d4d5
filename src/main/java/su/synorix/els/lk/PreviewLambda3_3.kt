package su.synorix.els.lk

internal object PreviewLambda3_3 {
    /**
     * Ignores its Int argument; PreviewLambda3_4 takes a CabinetSection instead.
     */
    fun onGoToSection(it: Int) {
    }
}
