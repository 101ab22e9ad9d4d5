package su.synorix.els.lk

import androidx.compose.runtime.Composable

private class SupportSummaryStatusContent(
    private val status: SupportStatusFilter,
    private val isLoading: Boolean,
    private val onStatusSelected: (SupportStatusFilter) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The selector is disabled while loading, so the status cannot change mid-load.
        SupportStatusSelector(status = status, enabled = !isLoading, onSelected = onStatusSelected)
    }
}
