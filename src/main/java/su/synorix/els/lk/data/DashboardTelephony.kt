/*
 * Carries telephony usage: numbers, call and minute counts, cost, and per-direction breakdown.
 */
package su.synorix.els.lk.data

/**
 * Callers may omit message and billing, which get default values.
 */
data class DashboardTelephony(
    val available: Boolean,
    val hasTelephonyAccount: Boolean,
    val numbers: List<String>,
    val callsTotal: Int,
    val minutesTotal: Int,
    val costTotal: Double,
    val directions: List<DashboardTelephonyDirection>,
    val message: String = "",
    val billing: DashboardTelephonyBilling = DashboardTelephonyBilling()
)
