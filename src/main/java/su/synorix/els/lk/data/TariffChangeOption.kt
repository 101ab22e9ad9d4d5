/*
 * Immutable value for one tariff-change choice, keeping its price both as a Double and as raw
 * text.
 */
package su.synorix.els.lk.data

data class TariffChangeOption(
    val ruleId: Int,
    val tariffId: Int,
    val name: String,
    val speed: String,
    val amount: Double,
    val amountRaw: String,
    val traffic: String,
    val overloadAmount: Double,
    val type: Int,
    val sector: Int,
)
