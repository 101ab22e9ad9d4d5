/*
 * Identifies the account and contract that an expense history is built for.
 */
package su.synorix.els.lk.data

data class HistoryContract(
    val accountId: Int,
    val contractNumber: String,
    val displayName: String,
    val login: String,
)
