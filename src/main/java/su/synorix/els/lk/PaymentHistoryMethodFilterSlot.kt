/*
 * Renders a method filter grid whose first option pairs an empty id with the label "Все", followed
 * by each supplied option as its id and name. Options are disabled while loading, and the chosen
 * id is reported through onMethodSelected.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import su.synorix.els.lk.data.HistoryFilterOption

internal class PaymentHistoryMethodFilterSlot(
    private val methodOptions: List<HistoryFilterOption>,
    private val methodFilter: String,
    private val isLoading: Boolean,
    private val onMethodSelected: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        FilterOptionGrid(
            listOf("" to "Все") + methodOptions.map { it.id to it.name },
            methodFilter,
            !isLoading,
            Color(4281296516L),
            Color(4293587960L),
            onMethodSelected,
        )
    }
}
