/*
 * Type picker callback that stores the chosen ExpenseTypeFilter's name, the same kind of string
 * ResetFiltersAction sets.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState

internal class TypeSelected(
    private val typeNameState: MutableState<String>,
) : (ExpenseTypeFilter) -> Unit {
    override fun invoke(it: ExpenseTypeFilter) {
        typeNameState.value = it.name
    }
}
