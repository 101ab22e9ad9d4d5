/*
 * Lists tariffs and periodic services alongside a monthly total and a separate counts object.
 */
package su.synorix.els.lk.data

data class DashboardServices(
    val tariffs: List<DashboardTariff>,
    val periodicServices: List<DashboardService>,
    val monthlyTotal: Double,
    val counts: DashboardServiceCounts
)
