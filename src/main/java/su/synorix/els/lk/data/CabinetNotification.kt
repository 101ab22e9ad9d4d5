/*
 * Holds one notification as immutable values; timestamps stay unparsed Strings, and the read and
 * archived flags are stored beside readAt and archivedAt, not derived from them.
 */
package su.synorix.els.lk.data

data class CabinetNotification(
    val id: Int,
    val category: String,
    val severity: String,
    val source: String,
    val eventType: String,
    val title: String,
    val body: String,
    val createdAt: String,
    val happenedAt: String,
    val readAt: String,
    val archivedAt: String,
    val expiresAt: String,
    val read: Boolean,
    val archived: Boolean,
    val action: NotificationAction,
)
