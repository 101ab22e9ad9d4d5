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
    override fun invoke(listScope: LazyListScope) {
        // The status strip appears only while refreshing or for a non-blank error, and is added
        // first so it sits above every card.
        if (isRefreshing || !errorMessage.isNullOrBlank()) {
            listScope.item { DashboardStatusStrip(isRefreshing, errorMessage, onRefresh) }
        }
        listScope.item { DashboardHeroCard(summary.contract) }
        // Only the metric and services cards receive the API client and session callbacks. Their
        // keys keep their messages and the tariff dialog while the strip above comes and goes.
        listScope.item(key = "metrics") { DashboardMetricGrid(summary, apiClient, baseUrl, onRefreshSession, onAuthRequired, onRefresh) }
        listScope.item(key = "services") { DashboardServicesCard(summary.services, apiClient, baseUrl, onRefreshSession, onAuthRequired, onRefresh) }
        listScope.item { DashboardFinanceCard(summary.finance) }
        listScope.item { DashboardTelephonyCard(summary.telephony) }
        listScope.item { DashboardTicketsCard(summary.tickets) }
    }
}
