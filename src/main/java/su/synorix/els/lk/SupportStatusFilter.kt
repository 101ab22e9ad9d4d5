/*
 * Support status filters, each pairing a display label with an API value. fromName matches
 * constant names and falls back to All.
 */
package su.synorix.els.lk

enum class SupportStatusFilter(val label: String, val apiValue: String) {
    All("Все", "all"),
    Open("Открытые", "open"),
    Completed("Закрытые", "completed");

    companion object {
        fun fromName(value: String): SupportStatusFilter {
            return entries.firstOrNull { it.name == value } ?: All
        }
    }
}
