/*
 * Pairs two SupportOption lists, one for types and one for states.
 */
package su.synorix.els.lk.data

data class SupportMetadata(
    val types: List<SupportOption>,
    val states: List<SupportOption>
)
