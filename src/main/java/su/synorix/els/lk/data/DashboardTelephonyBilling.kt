/*
 * Holds one telephony billing snapshot, nesting tariff and extra-service lists.
 */
package su.synorix.els.lk.data

/**
 * Every field has a default, so a bare instance reads as unavailable, zero-valued and empty.
 */
data class DashboardTelephonyBilling(
    val available: Boolean = false,
    val accountIds: List<Int> = emptyList(),
    val balance: Double = 0.0,
    val credit: Double = 0.0,
    val status: String = "unavailable",
    val label: String = "",
    val blocked: Boolean = false,
    val disabled: Boolean = false,
    val monthlyTotal: Double = 0.0,
    val tariffs: List<DashboardTelephonyTariff> = emptyList(),
    val additionalServices: List<DashboardTelephonyService> = emptyList(),
    val message: String = ""
)
