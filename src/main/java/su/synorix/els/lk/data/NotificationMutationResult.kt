/*
 * Pairs an updated count with an unread count, both plain integers that are not validated.
 */
package su.synorix.els.lk.data

data class NotificationMutationResult(
    val updated: Int,
    val unreadCount: Int,
)
