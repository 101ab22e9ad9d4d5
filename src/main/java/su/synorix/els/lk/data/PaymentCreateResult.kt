/*
 * Wraps a single non-null formUrl string, and the data class provides its equality and copy.
 */
package su.synorix.els.lk.data

data class PaymentCreateResult(
    val formUrl: String,
)
