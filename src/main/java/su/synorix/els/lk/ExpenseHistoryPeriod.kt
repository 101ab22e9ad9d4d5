/*
 * Selectable expense history spans, each with a display label and month count.
 */
package su.synorix.els.lk

enum class ExpenseHistoryPeriod(
    val label: String,
    val monthsBack: Int,
) {
    TwoMonths("2 месяца", 2),
    FourMonths("4 месяца", 4),
    SixMonths("6 месяцев", 6);

    companion object {
        /**
         * An unknown name falls back to TwoMonths instead of throwing.
         */
        fun fromName(value: String): ExpenseHistoryPeriod =
            entries.firstOrNull { it.name == value } ?: TwoMonths
    }
}
