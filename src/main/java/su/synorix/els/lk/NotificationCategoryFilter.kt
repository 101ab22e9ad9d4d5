/*
 * Defines notification category filters, each pairing a Russian label with an apiValue string.
 */
package su.synorix.els.lk

enum class NotificationCategoryFilter(
    val label: String,
    val apiValue: String,
) {
    All("Все", "all"),
    Finance("Финансы", "finance"),
    Service("Услуги", "service"),
    Support("Поддержка", "support"),
    Security("Безопасность", "security"),
    System("Система", "system");

    companion object {
        fun fromName(value: String): NotificationCategoryFilter {
            // Matches constant names case-sensitively, so "finance" or any unknown string yields
            // All.
            return entries.firstOrNull { it.name == value } ?: All
        }
    }
}
