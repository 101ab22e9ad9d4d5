/*
 * Draws the expense filter controls: a full-width search field, a row with two amount fields, and
 * a row with an apply button and a clear text button. The class only holds the current texts and
 * callbacks, so each field reports edits through its change callback and shows whatever value the
 * caller passes back in. Every control is disabled while isLoading is true. invoke emits these
 * three pieces straight into the caller's layout with no container of its own, so the caller
 * decides how they stack.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Captures one screen state; a new instance is needed to show new values, since every field is a
 * read-only val.
 */
internal class ExpensesFilterFields(
    private val isLoading: Boolean,
    private val search: String,
    private val onSearchChange: (String) -> Unit,
    private val amountMin: String,
    private val onAmountMinChange: (String) -> Unit,
    private val amountMax: String,
    private val onAmountMaxChange: (String) -> Unit,
    private val onApplyFilters: () -> Unit,
    private val onClearFilters: () -> Unit,
) {
    /**
     * Declared as an operator so an instance can be called like a composable function, for example
     * ExpensesFilterFields(...)() inside a Column.
     */
    @Composable
    operator fun invoke() {
        OutlinedTextField(
            value = search,
            onValueChange = onSearchChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            singleLine = true,
            label = expensesSearchLabel,
            colors = dashboardTextFieldColors(),
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both amount fields use weight(1f), so they split the row width evenly. The decimal
            // keyboard type only picks the on-screen keyboard; the raw text goes to
            // onAmountMinChange unchecked.
            OutlinedTextField(
                value = amountMin,
                onValueChange = onAmountMinChange,
                modifier = Modifier.weight(1f),
                enabled = !isLoading,
                singleLine = true,
                label = expensesAmountFromLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                colors = dashboardTextFieldColors(),
            )
            OutlinedTextField(
                value = amountMax,
                onValueChange = onAmountMaxChange,
                modifier = Modifier.weight(1f),
                enabled = !isLoading,
                singleLine = true,
                label = expensesAmountToLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                colors = dashboardTextFieldColors(),
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the apply button all the width left after the clear button takes
            // its natural width; both are 40dp tall so they line up.
            Button(
                onClick = onApplyFilters,
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp),
                enabled = !isLoading,
                shape = RoundedCornerShape(8.dp),
                colors = profileButtonColors(),
                content = expensesApplyLabel,
            )
            // Horizontal padding is narrowed to 8dp and vertical padding removed so the button
            // fits the 40dp height next to apply.
            TextButton(
                onClick = onClearFilters,
                modifier = Modifier.height(40.dp),
                enabled = !isLoading,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                content = expensesClearLabel,
            )
        }
    }
}

// Labels of the fields and buttons above.
private val expensesSearchLabel: @Composable () -> Unit = { Text("Поиск по услуге, тарифу или ID") }
/**
 * The field labels take no receiver because they fill a text field's label slot.
 */
private val expensesAmountFromLabel: @Composable () -> Unit = { Text("Сумма от") }
private val expensesAmountToLabel: @Composable () -> Unit = { Text("до") }
/**
 * The button labels have a RowScope receiver because Button and TextButton call their content
 * lambda inside a Row.
 */
private val expensesApplyLabel: @Composable RowScope.() -> Unit = { Text("Применить") }
private val expensesClearLabel: @Composable RowScope.() -> Unit = { Text("Очистить") }
