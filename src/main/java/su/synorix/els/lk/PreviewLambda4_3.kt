package su.synorix.els.lk

internal object PreviewLambda4_3 {
    /**
     * Ignores both the digit and the mode; nothing gets entered.
     */
    fun onQuickPick(digit: String, mode: String) {
    }
}
