/*
 * Pairs a message and amount with a burnTime that may be null.
 */
package su.synorix.els.lk.data

data class PromisedPaymentResult(
    val message: String,
    val amount: Double,
    val burnTime: String?
)
