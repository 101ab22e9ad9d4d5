/*
 * Shows a contract's expense history with period, type, search and amount filters, pull-to-refresh
 * and paged loading. Filter choices live in saveable strings; the effect restarts when the period,
 * the type or an applied value changes, and each restart calls the refresh action.
 * loadExpensesHistory requests pages of 50 rows. On a 401 it retries once after a successful
 * session refresh, and on success it replaces the history or appends to it. The summary card, rows
 * card and load-more footer only render the loaded history and hand user actions back through
 * callbacks.
 */
package su.synorix.els.lk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.ExpenseHistoryRow
import su.synorix.els.lk.data.ExpensesHistory

@Composable
fun ExpensesScreen(
    client: CabinetApiClient?,
    baseUrl: String,
    user: CabinetUser,
    onRefreshSession: suspend () -> Boolean = { false },
    onAuthRequired: () -> Unit = ExpensesScreenEmptyAction,
) {
    // Coroutine scope tied to this composable; it is passed to the refresh action and to the list
    // content, which start the loads.
    val scope = rememberCoroutineScope()
    // The period is kept as its name string so rememberSaveable can store it. The initial name is
    // the default period.
    val expensePeriodName = rememberSaveable(init = ExpensesScreenPeriodNameState)
    // The enum is rebuilt from the saved name on every recomposition, so the saved string is the
    // only source of the selected period.
    val selectedPeriod = ExpenseHistoryPeriod.fromName(expensePeriodName.value)
    val expenseTypeName = rememberSaveable(init = ExpensesScreenTypeNameState)
    val selectedExpenseTypeFilter = ExpenseTypeFilter.fromName(expenseTypeName.value)
    // Search and amount values come in draft and applied pairs. Only the applied values are keys
    // of the effect below, so typing into a draft never starts a request until something copies it
    // into its applied state.
    val expenseSearchDraft = rememberSaveable(init = ExpensesScreenSearchDraftState)
    val expenseSearchApplied = rememberSaveable(init = ExpensesScreenSearchAppliedState)
    val expenseAmountMinDraft = rememberSaveable(init = ExpensesScreenAmountMinDraftState)
    val expenseAmountMinApplied = rememberSaveable(init = ExpensesScreenAmountMinAppliedState)
    val expenseAmountMaxDraft = rememberSaveable(init = ExpensesScreenAmountMaxDraftState)
    val expenseAmountMaxApplied = rememberSaveable(init = ExpensesAmountMaxAppliedInitializer)
    // Without a client, sample data is shown at once and isLoading starts false, so the loading
    // screen is skipped. With a client the history starts empty and loading.
    val history = remember { mutableStateOf<ExpensesHistory?>(if (client == null) sampleExpensesHistory(user) else null) }
    val isLoading = remember { mutableStateOf(client != null) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // A single action built from all the state holders. The effect, the error screen's retry and
    // pull-to-refresh all invoke it with no arguments.
    val refreshExpenses = ExpensesRefreshAction(
        client, selectedPeriod, scope, history, isLoading, isLoadingMore, error, baseUrl, selectedExpenseTypeFilter,
        onRefreshSession, onAuthRequired, expenseSearchApplied, expenseAmountMinApplied, expenseAmountMaxApplied,
    )

    // The keys are the saved name strings, not the derived enums. A change to the client, the base
    // URL, the period, the type or any applied filter restarts the effect. Without a client, the
    // sample history is rebuilt for the newly selected period.
    LaunchedEffect(client, baseUrl, expensePeriodName.value, expenseTypeName.value, expenseSearchApplied.value, expenseAmountMinApplied.value, expenseAmountMaxApplied.value) {
        if (client != null) refreshExpenses() else history.value = sampleExpensesHistory(user, selectedPeriod)
    }

    val currentHistory = history.value
    // The full-screen loader appears only while nothing has loaded yet. Later reloads keep the
    // current list visible and show the pull-to-refresh indicator instead.
    if (currentHistory == null && isLoading.value) {
        DashboardLoadingScreen("Загружаем расходы")
        return
    }
    // No history and not loading means the first load failed. A blank message falls back to a
    // generic text, and the retry uses the same refresh action.
    if (currentHistory == null) {
        DashboardErrorScreen(error.value.ifBlank { "Не удалось загрузить расходы." }, refreshExpenses)
        return
    }

    // The refresh indicator follows isLoading only. Load-more progress is tracked separately in
    // isLoadingMore and shown in the footer.
    PullToRefreshBox(
        isRefreshing = isLoading.value,
        onRefresh = refreshExpenses,
    ) {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = ExpensesLazyContent(
                isLoading, error, client, selectedPeriod, scope, history, isLoadingMore, baseUrl, selectedExpenseTypeFilter,
                onRefreshSession, onAuthRequired, expenseSearchApplied, expenseAmountMinApplied, expenseAmountMaxApplied,
                currentHistory, expensePeriodName, expenseTypeName, expenseSearchDraft, expenseAmountMinDraft, expenseAmountMaxDraft,
            ),
        )
    }
}

/**
 * One loader for reload and load more: reset starts again at page 1, otherwise the next page is
 * appended to the history loaded so far. Without a client nothing is requested.
 */
internal fun loadExpensesHistory(
    apiClient: CabinetApiClient?,
    period: ExpenseHistoryPeriod,
    scope: CoroutineScope,
    history: MutableState<ExpensesHistory?>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    message: MutableState<String>,
    baseUrl: String,
    typeFilter: ExpenseTypeFilter,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    searchApplied: MutableState<String>,
    amountMinApplied: MutableState<String>,
    amountMaxApplied: MutableState<String>,
    reset: Boolean,
) {
    // A null client returns before any flag or message changes, so the state stays exactly as it
    // was.
    val client = apiClient ?: return
    val currentHistory = history.value
    // A reset asks for page 1; otherwise the page after the last loaded one is requested. For
    // example, when the summary says page 2, page 3 is requested.
    val nextPage = if (reset) 1 else (currentHistory?.summary?.page ?: 1) + 1
    // The date range is computed from the period at call time, before the coroutine starts.
    val (dateFrom, dateTo) = expenseHistoryPeriodDates(period)
    // A reset drives the main loading flag, while an append drives only the footer's flag. This
    // keeps the list visible during load more.
    if (reset) {
        isLoading.value = true
    } else {
        isLoadingMore.value = true
    }
    message.value = ""
    // currentHistory was captured before launch, so a page is merged onto that snapshot rather
    // than onto history.value at completion. The applied search and amount values are read inside
    // the coroutine, when the request runs.
    scope.launchLatest(history) {
        var result = client.expensesHistory(
            baseUrl = baseUrl,
            dateFrom = dateFrom,
            dateTo = dateTo,
            page = nextPage,
            limit = 50,
            type = typeFilter.apiValue,
            search = searchApplied.value,
            amountMin = amountMinApplied.value,
            amountMax = amountMaxApplied.value,
        )
        // On 401 the suspend session refresh runs, and if it returns true the identical request is
        // sent once more. A false return, or a second 401, falls through to the check below.
        if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
            result = client.expensesHistory(
                baseUrl = baseUrl,
                dateFrom = dateFrom,
                dateTo = dateTo,
                page = nextPage,
                limit = 50,
                type = typeFilter.apiValue,
                search = searchApplied.value,
                amountMin = amountMinApplied.value,
                amountMax = amountMaxApplied.value,
            )
        }
        // A 401 clears both flags and calls onAuthRequired. It skips the update, so the history
        // and the message stay unchanged.
        if (result is ApiResult.Failure && result.statusCode == 401) {
            isLoading.value = false
            isLoadingMore.value = false
            onAuthRequired()
            return@launchLatest
        }
        when (result) {
            is ApiResult.Success -> {
                // A reset, or having no earlier history, replaces everything with the new page.
                history.value = if (reset || currentHistory == null) {
                    result.value
                } else {
                    val combinedRows = currentHistory.rows + result.value.rows
                    val combinedTotal = currentHistory.summary.totalAmount + result.value.summary.totalAmount
                    val backendSummary = result.value.summary
                    // For a limited summary, the totals are summed across pages. For example, an
                    // earlier 300 over 50 rows plus a new 200 over 50 rows gives a total of 500
                    // and an average of 500 / 100 = 5.0. Page, counts and hasMore come from the
                    // new page's summary. An unlimited summary is taken as is, without summing.
                    val summary = if (backendSummary.isLimited) {
                        backendSummary.copy(
                            totalAmount = combinedTotal,
                            averageAmount = if (combinedRows.isNotEmpty()) combinedTotal / combinedRows.size.toDouble() else 0.0,
                            periodicAmount = currentHistory.summary.periodicAmount + backendSummary.periodicAmount,
                            oneTimeAmount = currentHistory.summary.oneTimeAmount + backendSummary.oneTimeAmount,
                        )
                    } else {
                        backendSummary
                    }
                    // The rows and the summary are replaced with the merged ones, and every other
                    // field, such as the contract, comes from the newest response.
                    result.value.copy(rows = combinedRows, summary = summary)
                }
                message.value = ""
            }
            is ApiResult.Failure -> message.value = result.message
        }
        // Both flags are cleared after success or failure, whichever kind of load started.
        isLoading.value = false
        isLoadingMore.value = false
    }
}

@Composable
fun ExpensesHistorySummaryCard(
    history: ExpensesHistory,
    period: ExpenseHistoryPeriod,
    typeFilter: ExpenseTypeFilter,
    search: String,
    amountMin: String,
    amountMax: String,
    isLoading: Boolean,
    onPeriodSelected: (ExpenseHistoryPeriod) -> Unit,
    onTypeSelected: (ExpenseTypeFilter) -> Unit,
    onSearchChange: (String) -> Unit,
    onAmountMinChange: (String) -> Unit,
    onAmountMaxChange: (String) -> Unit,
    onApplyFilters: () -> Unit,
    onClearFilters: () -> Unit,
    onRefresh: () -> Unit,
) {
    // "Other" is the total minus the periodic amount, not the summary's oneTimeAmount. For
    // example, a total of 1000 with 700 periodic shows 300 under one-time and other.
    val periodicAmount = history.summary.periodicAmount
    val otherAmount = history.summary.totalAmount - periodicAmount
    // A limited result with more pages shows the loaded count with a plus, for example "150+".
    // Otherwise the backend's totalCount is shown.
    val foundCount = if (history.summary.isLimited && history.summary.hasMore) {
        "${history.summary.shownCount}+"
    } else {
        history.summary.totalCount.toString()
    }

    DashboardSectionCard("История", "Расходы") {
        // A blank display name falls back to the login.
        Text(
            text = "${history.contract.displayName.ifBlank { history.contract.login }} · счёт ${history.contract.contractNumber}",
            color = pinMutedInk,
            style = MaterialTheme.typography.body2,
        )
        FilterGroup(
            title = "Период расходов",
            description = "Выберите, за какой срок показать списания",
        ) {
            // The slot call returns a composable lambda, and the trailing () invokes it inside
            // this group.
            ExpensesHistoryPeriodSelectorSlot(
                period = period,
                isLoading = isLoading,
                onPeriodSelected = onPeriodSelected,
            )()
        }
        FilterGroup(
            title = "Тип списаний",
            description = "Покажите все расходы, только периодические или разовые",
        ) {
            ExpensesTypeFilterGrid(
                typeFilter = typeFilter,
                isLoading = isLoading,
                onTypeSelected = onTypeSelected,
            )()
        }
        FilterGroup(
            title = "Поиск и сумма",
            description = "Найдите списание по услуге, тарифу, ID или сумме",
        ) {
            ExpensesFilterFields(
                isLoading = isLoading,
                search = search,
                onSearchChange = onSearchChange,
                amountMin = amountMin,
                onAmountMinChange = onAmountMinChange,
                amountMax = amountMax,
                onAmountMaxChange = onAmountMaxChange,
                onApplyFilters = onApplyFilters,
                onClearFilters = onClearFilters,
            )()
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DashboardSmallStat("Найдено", foundCount, Modifier.weight(1f))
            DashboardSmallStat("Всего", formatMoney(history.summary.totalAmount), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DashboardSmallStat("Периодические", formatMoney(periodicAmount), Modifier.weight(1f))
            DashboardSmallStat("Разовые и прочие", formatMoney(otherAmount), Modifier.weight(1f))
        }
        // This note appears whenever the summary is limited, matching the summed totals built in
        // loadExpensesHistory.
        if (history.summary.isLimited) {
            Text(
                "Итоги рассчитаны по загруженной выборке. Для точной полной суммы используйте более короткий период или уточните фильтр.",
                color = pinMutedInk,
                style = MaterialTheme.typography.caption,
            )
        }
        // Refresh is disabled during any main load. Its label is produced by invoking the lambda
        // from ExpensesRefreshButtonLabel for the current loading state.
        TextButton(
            onClick = onRefresh,
            enabled = !isLoading,
            contentPadding = PaddingValues(0.dp),
        ) { with(ExpensesRefreshButtonLabel(isLoading)) { invoke() } }
    }
}

@Composable
fun ExpensesHistoryRowsCard(
    history: ExpensesHistory,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
) {
    DashboardSectionCard("Списания", "Список расходов") {
        // An empty row list shows a notice. The footer is still called, and it hides itself when
        // the total is zero or less.
        if (history.rows.isEmpty()) {
            Text("Расходы за выбранный период не найдены.", color = pinMutedInk, style = MaterialTheme.typography.body2)
        } else {
            history.rows.forEach { row -> ExpenseHistoryRowCard(row) }
        }
        HistoryLoadMoreFooter(
            shown = history.rows.size,
            total = history.summary.totalCount,
            isLoading = isLoadingMore,
            onLoadMore = onLoadMore,
        )
    }
}

@Composable
fun ExpenseHistoryRowCard(row: ExpenseHistoryRow) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF8FAFC))
            .border(1.dp, pinBorder, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The date takes the remaining width, so the type label, with "Списание" as its
                // fallback, stays at the right edge.
                Text(formatDateTime(row.date), color = pinInk, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(row.typeLabel.ifBlank { "Списание" }, color = dashboardBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // A blank service name falls back to the service id.
            Text(row.serviceName.ifBlank { "Услуга #${row.serviceId}" }, color = pinInk, style = MaterialTheme.typography.body2)
            // This line appears only if the tariff or the row key is present; blank parts are
            // dropped. A tariff with a blank key shows "tariff · id", and a key without a tariff
            // shows only the key.
            if (row.tariffName.isNotBlank() || row.rowKey.isNotBlank()) {
                Text(
                    listOf(row.tariffName, row.rowKey.ifBlank { row.id.toString() })
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    color = pinMutedInk,
                    style = MaterialTheme.typography.caption,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Amounts are always drawn in the danger color, because each row is a charge.
        Text(formatMoney(row.amount), color = dashboardDanger, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.body2)
    }
}

@Composable
fun HistoryPeriodSelector(
    current: HistoryPeriod,
    enabled: Boolean,
    onSelect: (HistoryPeriod) -> Unit,
) {
    // One equally weighted, 46dp-high button per HistoryPeriod entry. The selected button is
    // highlighted in green, and all of them are disabled together.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        HistoryPeriod.entries.forEach { period ->
            FilterOptionButton(
                label = period.label,
                selected = period == current,
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp),
                enabled = enabled,
                selectedColor = pinGreen,
                selectedBackground = Color(0xFFEAF7E3),
                onClick = { onSelect(period) },
            )
        }
    }
}

@Composable
fun ExpenseHistoryPeriodSelector(
    current: ExpenseHistoryPeriod,
    enabled: Boolean,
    onSelect: (ExpenseHistoryPeriod) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Same layout as HistoryPeriodSelector, but over ExpenseHistoryPeriod entries.
        ExpenseHistoryPeriod.entries.forEach { period ->
            FilterOptionButton(
                label = period.label,
                selected = period == current,
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp),
                enabled = enabled,
                selectedColor = pinGreen,
                selectedBackground = Color(0xFFEAF7E3),
                onClick = { onSelect(period) },
            )
        }
    }
}

@Composable
fun HistoryLoadMoreFooter(
    shown: Int,
    total: Int,
    isLoading: Boolean,
    onLoadMore: () -> Unit,
) {
    // With a total of zero or less, nothing is drawn, not even the counter.
    if (total <= 0) return
    Text("Показано $shown из $total", color = pinMutedInk, style = MaterialTheme.typography.caption)
    // The button appears only while rows remain. For example, 50 of 120 shows the counter and the
    // button, and 120 of 120 shows only the counter. The button is disabled while a page is
    // loading.
    if (shown < total) {
        Button(
            onClick = onLoadMore,
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp),
            enabled = !isLoading,
            shape = RoundedCornerShape(topStart = 21.dp, topEnd = 21.dp, bottomEnd = 21.dp, bottomStart = 0.dp),
            colors = profileButtonColors(),
        ) {
            Text(if (isLoading) "Загружаем..." else "Показать ещё", fontWeight = FontWeight.Bold)
        }
    }
}
