/*
 * One service entry: an integer id and type, a name and a cost.
 */
package su.synorix.els.lk.data

data class DashboardService(
    val serviceId: Int,
    val name: String,
    val type: Int,
    val cost: Double
)
