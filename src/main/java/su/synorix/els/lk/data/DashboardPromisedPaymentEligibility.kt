/*
 * Eligibility flag for a promised payment, with a reason text and an amount.
 */
package su.synorix.els.lk.data

data class DashboardPromisedPaymentEligibility(
    val eligible: Boolean,
    val reason: String,
    val amount: Double
)
