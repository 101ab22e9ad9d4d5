package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyListScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.DashboardSummary

internal class DashboardContentLazyColumn(
    private val summary: DashboardSummary,
    private val isRefreshing: Boolean,
    private val errorMessage: String?,
    private val apiClient: CabinetApiClient,
    private val baseUrl: String,
    private val onRefresh: () -> Unit,
    private val onAuthRequired: () -> Unit,
    private val onRefreshSession: suspend () -> Boolean,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The status strip appears only while refreshing or for a non-blank error, and is added
        // first so it sits above every card.
        if (isRefreshing || !errorMessage.isNullOrBlank()) {
            lazyColumn.item { DashboardStatusStrip(isRefreshing, errorMessage, onRefresh) }
        }
        lazyColumn.item { DashboardHeroCardV2(summary.contract) }
        // Only the metric and services cards receive the API client and session callbacks. Their
        // keys keep their messages and the tariff dialog while the strip above comes and goes.
        lazyColumn.item(key = "metrics") { DashboardMetricGridV2(summary, apiClient, baseUrl, onRefreshSession, onAuthRequired, onRefresh) }
        lazyColumn.item(key = "services") { DashboardServicesCardV2(summary.services, apiClient, baseUrl, onRefreshSession, onAuthRequired, onRefresh) }
        lazyColumn.item { DashboardFinanceCard(summary.finance) }
        lazyColumn.item { DashboardTelephonyCard(summary.telephony) }
        lazyColumn.item { DashboardTicketsCard(summary.tickets) }
    }
}
