/*
 * Defines history periods, each with a display label and an optional month count.
 */
package su.synorix.els.lk

enum class HistoryPeriod(val label: String, val monthsBack: Int?) {
    SixMonths("6 месяцев", 6),
    Year("Год", 12),
    /**
     * A null monthsBack marks the period that has no month limit.
     */
    All("Все", null);

    companion object {
        /**
         * Any name that matches no constant, "TwoMonths" for example, falls back to SixMonths.
         */
        fun fromName(value: String): HistoryPeriod = values().firstOrNull { it.name == value } ?: SixMonths
    }
}
