/*
 * Describes one connected tariff, its services and a stored monthly total.
 */
package su.synorix.els.lk.data

/**
 * The connection date and next tariff id may be null.
 */
data class DashboardTariff(
    val tariffLinkId: Int,
    val tariffId: Int,
    val name: String,
    val connectedFrom: String?,
    val nextTariffId: Int?,
    val nextTariffName: String,
    val services: List<DashboardService>,
    val monthlyTotal: Double
)
