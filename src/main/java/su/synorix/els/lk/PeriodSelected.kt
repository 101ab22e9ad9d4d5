/*
 * Period picker callback that stores the chosen ExpenseHistoryPeriod by its name rather than the
 * value.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState

internal class PeriodSelected(
    private val periodNameState: MutableState<String>,
) : (ExpenseHistoryPeriod) -> Unit {
    override fun invoke(it: ExpenseHistoryPeriod) {
        periodNameState.value = it.name
    }
}
