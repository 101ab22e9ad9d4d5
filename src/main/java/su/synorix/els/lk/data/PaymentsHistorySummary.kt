/*
 * Carries paging counts and amount totals for a payment list, where shownCount defaults to
 * totalCount and hasMore and isLimited default to false.
 */
package su.synorix.els.lk.data

data class PaymentsHistorySummary(
    val totalCount: Int,
    val totalPages: Int,
    val page: Int,
    val limit: Int,
    val totalAmount: Double,
    val positiveAmount: Double,
    val negativeAmount: Double,
    val shownCount: Int = totalCount,
    val hasMore: Boolean = false,
    val isLimited: Boolean = false
)
