/*
 * Bundles availability, a message, the nullable current state and the list of choices.
 */
package su.synorix.els.lk.data

data class TariffChangeOptions(
    val available: Boolean,
    val message: String,
    val current: TariffChangeCurrent?,
    val options: List<TariffChangeOption>,
)
