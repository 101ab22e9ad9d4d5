/*
 * One chart entry: a month, a label, and payment, expense and net totals.
 */
package su.synorix.els.lk.data

data class DashboardFinanceMonth(
    val month: String,
    val label: String,
    val paymentsTotal: Double,
    val expensesTotal: Double,
    val netTotal: Double
)
