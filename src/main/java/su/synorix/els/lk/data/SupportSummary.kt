/*
 * Immutable set of counts: total, open, completed and visibleActions.
 */
package su.synorix.els.lk.data

data class SupportSummary(
    val total: Int,
    val open: Int,
    val completed: Int,
    val visibleActions: Int
)
