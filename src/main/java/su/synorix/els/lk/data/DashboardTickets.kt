/*
 * Holds a dashboard's ticket counts plus the list of open tickets.
 */
package su.synorix.els.lk.data

data class DashboardTickets(
    val available: Boolean,
    val count6m: Int,
    val openCount: Int,
    val openItems: List<DashboardTicket>,
    val message: String,
)
