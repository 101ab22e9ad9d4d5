/*
 * Holds the current tariff link; nextTariffId and linkDate may be null, but nextName may not.
 */
package su.synorix.els.lk.data

data class TariffChangeCurrent(
    val userId: Int,
    val accountId: Int,
    val tariffLinkId: Int,
    val tariffId: Int,
    val nextTariffId: Int?,
    val discountPeriodId: Int,
    val linkDate: String?,
    val name: String,
    val nextName: String
)
