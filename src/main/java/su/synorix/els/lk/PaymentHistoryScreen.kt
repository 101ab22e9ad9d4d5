/*
 * Shows a cabinet user's payment history: a summary card with period, payment-method, search and
 * amount filters, then the payment rows with a load-more footer. PaymentHistoryScreen keeps each
 * text filter as a saveable draft plus an applied value, and passes all state holders to the
 * reload action and the list builder. loadPaymentHistory performs every network load, either
 * replacing the history from page 1 or appending the next page, and clears the loading flags once
 * the request ends. When the client is null, loadPaymentHistory returns at once and the screen
 * shows generated sample history instead.
 */
package su.synorix.els.lk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.PaymentsHistory

/**
 * Until the first history arrives it shows a loading or error screen; after that it shows a
 * LazyColumn built from the shared state holders.
 */
@Composable
fun PaymentHistoryScreen(
    client: CabinetApiClient?,
    baseUrl: String,
    user: CabinetUser,
    onRefreshSession: suspend () -> Boolean = { false },
    onAuthRequired: () -> Unit = PaymentHistoryNoOp,
) {
    val scope = rememberCoroutineScope()
    // The period is saved by name as a String and mapped back through HistoryPeriod.fromName on
    // every composition.
    val periodName = rememberSaveable(init = PeriodNameState)
    val methodFilter = rememberSaveable(init = MethodFilterState)
    val searchDraft = rememberSaveable(init = SearchDraftState)
    val searchApplied = rememberSaveable(init = SearchAppliedState)
    val amountMinDraft = rememberSaveable(init = AmountMinDraftState)
    val amountMinApplied = rememberSaveable(init = AmountMinAppliedState)
    val amountMaxDraft = rememberSaveable(init = AmountMaxDraftState)
    val amountMaxApplied = rememberSaveable(init = AmountMaxAppliedState)
    val period = HistoryPeriod.fromName(periodName.value)
    // With no client the screen shows sample data and makes no request.
    val history = remember { mutableStateOf(if (client == null) samplePaymentsHistory(user) else null) }
    // This starts true only when a client exists, so the first frame shows the loading screen
    // rather than the error screen while history is still null.
    val isLoading = remember { mutableStateOf(client != null) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // Holds the last failure text; the error screen uses a default message when it is blank.
    val message = remember { mutableStateOf("") }
    // Rebuilt on each composition from the current holders; the same action drives the effect
    // below and the error screen's retry.
    val reload = PaymentHistoryRefreshAction(
        client, period, scope, history, isLoading, isLoadingMore, message, baseUrl, onRefreshSession, onAuthRequired,
        methodFilter, searchApplied, amountMinApplied, amountMaxApplied,
    )

    // Keyed on the applied filters, not the drafts, so typing does not start a load.
    LaunchedEffect(client, baseUrl, period, methodFilter.value, searchApplied.value, amountMinApplied.value, amountMaxApplied.value) {
        // Without a client, changing the period regenerates the sample data for the new period.
        if (client != null) reload() else history.value = samplePaymentsHistory(user, period)
    }

    val currentHistory = history.value
    // A null history means no load has succeeded yet; the function returns early so the list is
    // never built without data.
    if (currentHistory == null) {
        if (isLoading.value) DashboardLoadingScreen("Загружаем платежи") else DashboardErrorScreen(message.value.ifBlank { "Не удалось загрузить платежи." }, reload)
        return
    }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = PaymentHistoryListContent(
            isLoading, message, client, period, scope, history, isLoadingMore, baseUrl, onRefreshSession, onAuthRequired,
            methodFilter, searchApplied, amountMinApplied, amountMaxApplied, currentHistory, periodName, searchDraft,
            amountMinDraft, amountMaxDraft,
        ),
    )
}

/**
 * One loader for refresh and load more. refresh starts again at page 1; otherwise the page after
 * the last loaded one is appended to the rows already shown. A 401 is retried once after a
 * successful session refresh.
 */
internal fun loadPaymentHistory(
    apiClient: CabinetApiClient?,
    period: HistoryPeriod,
    scope: CoroutineScope,
    historyHolder: MutableState<PaymentsHistory?>,
    isLoadingHolder: MutableState<Boolean>,
    isLoadingMoreHolder: MutableState<Boolean>,
    messageHolder: MutableState<String>,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    methodFilterHolder: MutableState<String>,
    searchAppliedHolder: MutableState<String>,
    amountMinAppliedHolder: MutableState<String>,
    amountMaxAppliedHolder: MutableState<String>,
    refresh: Boolean,
) {
    // A null client leaves the history and both loading flags untouched.
    val client = apiClient ?: return
    // The snapshot is taken before launching, and a successful load-more appends to this snapshot
    // rather than to whatever the holder holds later.
    val currentHistory = historyHolder.value
    // Example: summary.page 2 gives page 3; with no history and refresh false, (null ?: 1) + 1
    // requests page 2.
    val nextPage = if (refresh) 1 else (currentHistory?.summary?.page ?: 1) + 1
    val (dateFrom, dateTo) = historyPeriodDates(period)
    // Only one flag is raised, so a load-more keeps the current list visible while the footer
    // shows progress.
    if (refresh) isLoadingHolder.value = true else isLoadingMoreHolder.value = true
    messageHolder.value = ""
    scope.launchLatest(historyHolder) {
        // The filter holders are read each time request() runs, so the retry after a session
        // refresh sends the values current at that moment; each page holds up to 10 rows.
        suspend fun request() = client.paymentsHistory(
            baseUrl = baseUrl,
            dateFrom = dateFrom,
            dateTo = dateTo,
            page = nextPage,
            limit = 10,
            methodFilter = methodFilterHolder.value,
            search = searchAppliedHolder.value,
            amountMin = amountMinAppliedHolder.value,
            amountMax = amountMaxAppliedHolder.value,
        )
        var result = request()
        // Retries only once, and only when the first response was a 401 and onRefreshSession
        // returns true; the default callback returns false, so there is no retry.
        if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) result = request()
        // A 401 that remains, whether the refresh failed or the retry also got 401, clears both
        // flags and hands off to onAuthRequired without setting a message or changing the history.
        if (result is ApiResult.Failure && result.statusCode == 401) {
            isLoadingHolder.value = false
            isLoadingMoreHolder.value = false
            onAuthRequired()
            return@launchLatest
        }
        when (result) {
            is ApiResult.Success -> historyHolder.value = if (refresh || currentHistory == null) {
                result.value
            } else {
                result.value.copy(rows = currentHistory.rows + result.value.rows)
            }
            is ApiResult.Failure -> messageHolder.value = result.message
        }
        // Both flags are cleared whichever one was raised.
        isLoadingHolder.value = false
        isLoadingMoreHolder.value = false
    }
}

/**
 * Renders nothing when there is no history. The filter inputs are bound to the drafts, and every
 * change goes back through the callbacks.
 */
@Composable
internal fun PaymentHistorySummaryCard(
    currentHistory: PaymentsHistory?,
    period: HistoryPeriod,
    methodFilter: String,
    searchDraft: String,
    amountMinDraft: String,
    amountMaxDraft: String,
    isLoading: Boolean,
    onHistoryPeriodSelected: (HistoryPeriod) -> Unit,
    onMethodFilterChange: (String) -> Unit,
    onSearchDraftChange: (String) -> Unit,
    onAmountMinDraftChange: (String) -> Unit,
    onAmountMaxDraftChange: (String) -> Unit,
    onApplyFilters: () -> Unit,
    onResetFilters: () -> Unit,
    onRefresh: () -> Unit,
) {
    val history = currentHistory ?: return
    DashboardSectionCard("История", "Платежи") {
        // Falls back to the login when the contract has no display name.
        Text(
            text = "${history.contract.displayName.ifBlank { history.contract.login }} · счёт ${history.contract.contractNumber}",
            color = pinMutedInk,
            style = MaterialTheme.typography.body2,
        )
        FilterGroup(title = "Период платежей", description = "Выберите, за какой срок показать платежи") {
            // The slot helper returns a composable lambda, which is invoked immediately here.
            PaymentHistoryPeriodSelectorSlot(period, isLoading, onHistoryPeriodSelected)()
        }
        FilterGroup(title = "Способ оплаты", description = "Покажите все платежи или только один способ") {
            // The method choices come from the most recently loaded response.
            PaymentHistoryMethodFilterSlot(history.methods, methodFilter, isLoading, onMethodFilterChange)()
        }
        FilterGroup(title = "Поиск и сумма", description = "Найдите платёж по номеру операции или сумме") {
            // Edits only change the drafts; onApplyFilters and onResetFilters decide what is sent
            // to the server.
            PaymentHistoryFilterFields(
                isLoading = isLoading,
                search = searchDraft,
                onSearchChange = onSearchDraftChange,
                amountMin = amountMinDraft,
                onAmountMinChange = onAmountMinDraftChange,
                amountMax = amountMaxDraft,
                onAmountMaxChange = onAmountMaxDraftChange,
                onApplyFilters = onApplyFilters,
                onClearFilters = onResetFilters,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These totals come from the response summary, not from counting the rows loaded so
            // far.
            DashboardSmallStat("Найдено", history.summary.totalCount.toString(), Modifier.weight(1f))
            DashboardSmallStat("Всего", formatMoney(history.summary.totalAmount), Modifier.weight(1f))
        }
        // Disabled while a full refresh is running, which prevents overlapping refreshes from this
        // button.
        TextButton(onClick = onRefresh, enabled = !isLoading, contentPadding = PaddingValues(0.dp)) {
            PaymentHistoryRefreshLabel(isLoading)
        }
    }
}

@Composable
internal fun PaymentHistoryRowsCard(
    currentHistory: PaymentsHistory?,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
) {
    // A null history is treated as an empty list.
    val rows = currentHistory?.rows.orEmpty()
    DashboardSectionCard("Операции", "Список платежей") {
        // The footer below is still rendered when there are no rows.
        if (rows.isEmpty()) {
            Text("Платежи за выбранный период не найдены.", color = pinMutedInk, style = MaterialTheme.typography.body2)
        }
        rows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF8FAFC))
                    .border(1.dp, pinBorder, RoundedCornerShape(8.dp))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(formatDateTime(row.date), color = pinInk, fontWeight = FontWeight.SemiBold)
                    // Blank parts are dropped before joining, so method "Card", an empty external
                    // number and comment "x" give "Card · x".
                    Text(
                        listOf(row.methodName, row.externalNumber, row.comment).filter { it.isNotBlank() }.joinToString(" · "),
                        color = pinMutedInk,
                        style = MaterialTheme.typography.caption,
                    )
                }
                // Canceled payments show their amount in the muted color instead of green.
                Text(formatMoney(row.amount), color = if (row.isCanceled) pinMutedInk else pinGreen, fontWeight = FontWeight.Bold)
            }
        }
        // The footer compares the loaded row count with the server total; the total is 0 when
        // there is no history.
        HistoryLoadMoreFooter(
            shown = rows.size,
            total = currentHistory?.summary?.totalCount ?: 0,
            isLoading = isLoadingMore,
            onLoadMore = onLoadMore,
        )
    }
}
