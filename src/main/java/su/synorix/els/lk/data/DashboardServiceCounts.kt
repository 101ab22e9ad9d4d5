/*
 * Three integer counts: tariffs, periodic services and a total of services.
 */
package su.synorix.els.lk.data

data class DashboardServiceCounts(
    val tariffs: Int,
    val periodicServices: Int,
    val servicesTotal: Int
)
