/*
 * Defines notification status filters with Russian labels and apiValue strings.
 */
package su.synorix.els.lk

enum class NotificationStatusFilter(
    val label: String,
    val apiValue: String,
) {
    All("Все", "all"),
    Unread("Новые", "unread"),
    Archived("Архив", "archived");

    companion object {
        fun fromName(value: String): NotificationStatusFilter {
            // Unmatched names, such as "unread", fall back to All.
            return entries.firstOrNull { it.name == value } ?: All
        }
    }
}
