/*
 * Page metadata kept as plain values, where hasMore is stored and not derived from page and
 * totalPages.
 */
package su.synorix.els.lk.data

data class NotificationPagination(
    val page: Int,
    val limit: Int,
    val totalCount: Int,
    val totalPages: Int,
    val hasMore: Boolean,
)
