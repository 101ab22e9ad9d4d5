package su.synorix.els.lk

import androidx.compose.runtime.Composable

private class SupportSummaryPeriodContent(
    private val period: HistoryPeriod,
    private val isLoading: Boolean,
    private val onPeriodSelected: (HistoryPeriod) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The selector is disabled while loading, so the period cannot change mid-load.
        SupportPeriodSelector(period = period, enabled = !isLoading, onSelected = onPeriodSelected)
    }
}
