/*
 * Describes a connected telephony tariff; its connection date and next tariff id may be null.
 */
package su.synorix.els.lk.data

data class DashboardTelephonyTariff(
    val tariffLinkId: Int,
    val tariffId: Int,
    val name: String,
    val connectedFrom: String?,
    val nextTariffId: Int?,
    val nextTariffName: String,
    val services: List<DashboardTelephonyService>,
    val monthlyTotal: Double
)
