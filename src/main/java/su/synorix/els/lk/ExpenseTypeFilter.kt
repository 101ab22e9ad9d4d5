/*
 * Pairs each expense filter with a display label and API value, and restores one by its constant
 * name.
 */
package su.synorix.els.lk

enum class ExpenseTypeFilter(val label: String, val apiValue: String) {
    All("Все", "all"),
    Periodic("Периодические", "periodic"),
    OneTime("Разовые", "one_time");

    companion object {
        /**
         * Exact, case-sensitive name match; any unknown value yields All.
         */
        fun fromName(value: String): ExpenseTypeFilter =
            entries.firstOrNull { it.name == value } ?: All
    }
}
