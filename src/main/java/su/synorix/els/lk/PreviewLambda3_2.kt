package su.synorix.els.lk

internal object PreviewLambda3_2 {
    /**
     * Empty handler: dismissing the hint changes nothing in the preview.
     */
    fun onNotInvoiceFoundHintDismiss() {
    }
}
