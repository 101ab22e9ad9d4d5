/*
 * Holds a list of CabinetNotification items with an unread count, filters, pagination and a
 * generatedAt string.
 */
package su.synorix.els.lk.data

data class NotificationCenter(
    val items: List<CabinetNotification>,
    val unreadCount: Int,
    val filters: NotificationFilters,
    val pagination: NotificationPagination,
    val generatedAt: String,
)
