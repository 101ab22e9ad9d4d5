/*
 * Pairs an outcome message with the target option, which may be null.
 */
package su.synorix.els.lk.data

data class TariffChangeResult(
    val message: String,
    val target: TariffChangeOption?,
)
