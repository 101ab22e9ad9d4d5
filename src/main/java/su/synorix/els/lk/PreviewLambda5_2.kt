package su.synorix.els.lk

internal object PreviewLambda5_2 {
    /**
     * Takes only the digit, unlike the two-argument quick pick in PreviewLambda4_3.
     */
    fun onQuickPick(it: String) {
    }
}
