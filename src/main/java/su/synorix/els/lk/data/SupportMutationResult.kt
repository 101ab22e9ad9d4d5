/*
 * Carries a message and ticket id, and actionId defaults to zero when omitted.
 */
package su.synorix.els.lk.data

data class SupportMutationResult(
    val message: String,
    val ticketId: Int,
    val actionId: Int = 0
)
