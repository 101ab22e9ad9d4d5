/*
 * Holds call count, minutes and cost for one telephony direction.
 */
package su.synorix.els.lk.data

data class DashboardTelephonyDirection(
    val id: Int,
    val name: String,
    val calls: Int,
    val minutes: Int,
    val cost: Double
)
