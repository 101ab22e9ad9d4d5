/*
 * Plain value of status and category filter strings plus integer page and limit, with no range
 * checks.
 */
package su.synorix.els.lk.data

data class NotificationFilters(
    val status: String,
    val category: String,
    val page: Int,
    val limit: Int,
)
