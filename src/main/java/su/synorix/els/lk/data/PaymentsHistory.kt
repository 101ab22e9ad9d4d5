/*
 * Groups a contract's payment rows with their summary and generation time, and methods defaults to
 * an empty list.
 */
package su.synorix.els.lk.data

data class PaymentsHistory(
    val contract: HistoryContract,
    val rows: List<PaymentHistoryRow>,
    val summary: PaymentsHistorySummary,
    val generatedAt: String,
    val methods: List<HistoryFilterOption> = emptyList()
)
