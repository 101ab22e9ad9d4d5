/*
 * Wraps ExpenseHistoryPeriodSelector as a no-argument composable, passing the period, the callback
 * and the inverse of isLoading.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable

internal class ExpensesHistoryPeriodSelectorSlot(
    private val period: ExpenseHistoryPeriod,
    private val isLoading: Boolean,
    private val onPeriodSelected: (ExpenseHistoryPeriod) -> Unit,
) {
    @Composable
    operator fun invoke() {
        ExpenseHistoryPeriodSelector(
            period,
            !isLoading,
            onPeriodSelected,
        )
    }
}
