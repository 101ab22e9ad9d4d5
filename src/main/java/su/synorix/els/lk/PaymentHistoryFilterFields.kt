/*
 * Renders the payment-history filter controls: a search field, a row of minimum and maximum amount
 * fields, and a row with apply and clear buttons. It holds no state of its own. Each value comes
 * from the parameters, and each edit goes straight to the matching callback, so the caller owns
 * the text and decides when filtering runs through the apply callback. The single isLoading flag
 * disables all five controls together. The three parts have no wrapping container, so the caller's
 * layout stacks them.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

@Composable
fun PaymentHistoryFilterFields(
    isLoading: Boolean,
    search: String,
    onSearchChange: (String) -> Unit,
    amountMin: String,
    onAmountMinChange: (String) -> Unit,
    amountMax: String,
    onAmountMaxChange: (String) -> Unit,
    onApplyFilters: () -> Unit,
    onClearFilters: () -> Unit,
) {
    OutlinedTextField(
        value = search,
        onValueChange = onSearchChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isLoading,
        label = { Text("Поиск по номеру операции") },
        singleLine = true,
        colors = dashboardTextFieldColors(),
    )
    // weight(1f) on both amount fields splits the row width equally after the 8dp gap.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The decimal keyboard only shapes input, and any typed text still reaches the callback
        // unchanged.
        OutlinedTextField(
            value = amountMin,
            onValueChange = onAmountMinChange,
            modifier = Modifier.weight(1f),
            enabled = !isLoading,
            label = { Text("Сумма от") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = dashboardTextFieldColors(),
        )
        OutlinedTextField(
            value = amountMax,
            onValueChange = onAmountMaxChange,
            modifier = Modifier.weight(1f),
            enabled = !isLoading,
            label = { Text("до") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = dashboardTextFieldColors(),
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Apply takes all the width left after the clear button, which sizes to its own text.
        Button(
            onClick = onApplyFilters,
            modifier = Modifier
                .weight(1f)
                .height(40.dp),
            enabled = !isLoading,
            shape = RoundedCornerShape(8.dp),
            colors = profileButtonColors(),
        ) {
            Text("Применить")
        }
        // Zero vertical padding keeps the label within the fixed 40dp height it shares with apply.
        TextButton(
            onClick = onClearFilters,
            modifier = Modifier.height(40.dp),
            enabled = !isLoading,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) {
            Text("Очистить")
        }
    }
}
