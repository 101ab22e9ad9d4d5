/*
 * Holds one dashboard snapshot as immutable typed sections plus a timestamp.
 */
package su.synorix.els.lk.data

/**
 * Only accountNotice may be null; generatedAt stays a plain string.
 */
data class DashboardSummary(
    val contract: DashboardContract,
    val services: DashboardServices,
    val finance: DashboardFinance,
    val promisedPaymentEligibility: DashboardPromisedPaymentEligibility,
    val telephony: DashboardTelephony,
    val tickets: DashboardTickets,
    val accountNotice: DashboardAccountNotice?,
    val generatedAt: String
)
