/*
 * Promised-payment state: an active flag, an amount, and a nullable burn time.
 */
package su.synorix.els.lk.data

data class DashboardPromisedPayment(
    val active: Boolean,
    val amount: Double,
    val burnTime: String?
)
