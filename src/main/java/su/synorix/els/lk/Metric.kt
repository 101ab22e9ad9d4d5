/*
 * Bundles a label, a value and a note, each kept as text.
 */
package su.synorix.els.lk

data class Metric(
    val label: String,
    val value: String,
    val note: String,
)
