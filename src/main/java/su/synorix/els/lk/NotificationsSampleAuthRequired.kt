/*
 * Empty handler: dismissing the onNotInvoiceFoundHintDismiss hint has no effect here.
 */
package su.synorix.els.lk

internal object NotificationsSampleAuthRequired {
    fun onNotInvoiceFoundHintDismiss() {
    }
}
