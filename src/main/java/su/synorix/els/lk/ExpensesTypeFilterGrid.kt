/*
 * Shows every ExpenseTypeFilter value in FilterOptionGrid, using the enum name as the id and its
 * label as the text. The current filter is highlighted in dashboardBlue on a light background. A
 * chosen id is turned back into a filter through fromName before onTypeSelected runs, and the grid
 * is disabled while isLoading is true.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ExpensesTypeFilterGrid(
    private val typeFilter: ExpenseTypeFilter,
    private val isLoading: Boolean,
    private val onTypeSelected: (ExpenseTypeFilter) -> Unit,
) {
    @Composable
    operator fun invoke() {
        FilterOptionGrid(
            options = ExpenseTypeFilter.values().map { it.name to it.label },
            selectedId = typeFilter.name,
            enabled = !isLoading,
            selectedColor = dashboardBlue,
            selectedBackground = Color(0xFFEAF4FA),
            onSelect = { name: String -> onTypeSelected(ExpenseTypeFilter.fromName(name)) },
        )
    }
}
