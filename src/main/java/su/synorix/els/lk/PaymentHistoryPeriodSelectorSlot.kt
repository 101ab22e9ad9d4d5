/*
 * Shows the history period selector for the given period. The selector is disabled while loading,
 * and the chosen period is passed to onPeriodSelected.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable

internal class PaymentHistoryPeriodSelectorSlot(
    private val period: HistoryPeriod,
    private val isLoading: Boolean,
    private val onPeriodSelected: (HistoryPeriod) -> Unit
) {
    @Composable
    operator fun invoke() {
        HistoryPeriodSelector(
            period,
            !isLoading,
            onPeriodSelected,
        )
    }
}
