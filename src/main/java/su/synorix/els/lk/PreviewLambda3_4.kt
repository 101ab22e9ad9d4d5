package su.synorix.els.lk

internal object PreviewLambda3_4 {
    /**
     * Ignores the CabinetSection, so section navigation does nothing here.
     */
    fun onGoToSection(it: CabinetSection) {
    }
}
