/*
 * Shows a non-null summary as a lazy-list item by passing it to PaymentSummaryCard.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.DashboardSummary

@Composable
internal fun LazyItemScope.PaymentsScreenSummaryItem(currentSummary: DashboardSummary) {
    PaymentSummaryCard(currentSummary)
}
