/*
 * Lazy-list item that renders ProfileHeaderCard from the contract of the summary passed in.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.DashboardSummary

internal class ProfileScreenHeaderContent(
    private val currentSummary: DashboardSummary,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The summary is a fixed value, so newer data needs a new instance of this class.
        ProfileHeaderCard(currentSummary.contract)
    }
}
