/*
 * Holds one telephony service with its numeric type and cost.
 */
package su.synorix.els.lk.data

data class DashboardTelephonyService(
    val serviceId: Int,
    val name: String,
    val type: Int,
    val cost: Double
)
