/*
 * Pairs one contract's expense rows with their summary and generation time.
 */
package su.synorix.els.lk.data

data class ExpensesHistory(
    val contract: HistoryContract,
    val rows: List<ExpenseHistoryRow>,
    val summary: ExpensesHistorySummary,
    val generatedAt: String,
    val types: List<HistoryFilterOption> = emptyList(),
)
