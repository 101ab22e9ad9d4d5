/*
 * Holds paging state and amount totals for an expense history list.
 */
package su.synorix.els.lk.data

data class ExpensesHistorySummary(
    val totalCount: Int,
    val totalPages: Int,
    val page: Int,
    val limit: Int,
    val totalAmount: Double,
    val averageAmount: Double,
    val servicesCount: Int,
    val periodicAmount: Double,
    val oneTimeAmount: Double,
    val shownCount: Int = totalCount,
    val hasMore: Boolean = false,
    val isLimited: Boolean = false,
)
