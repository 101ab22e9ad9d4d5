package su.synorix.els.lk.data

/**
 * Bundles monthly chart entries, recent payments, a recommended amount and promised-payment state.
 */
data class DashboardFinance(
    val chart: List<DashboardFinanceMonth>,
    val lastPayments: List<DashboardPayment>,
    val recommendedPayment: Double,
    val promisedPayment: DashboardPromisedPayment
)
