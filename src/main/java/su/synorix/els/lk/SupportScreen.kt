/*
 * Builds the support-ticket screen: a summary card with period, status and search filters, ticket
 * counts and a create button; a paged list of tickets that expand to show their actions; and
 * dialogs for creating a ticket or adding a comment. SupportScreen owns all state as remembered
 * MutableStates and passes the same instances to small function classes, which read and write
 * them. Loads go only through loadSupport: SupportScreenRetryLoad asks for page 1 and replaces the
 * list, while SupportLoadMoreAction asks for the next page and appends it. Each of the three
 * network calls answers a 401 by refreshing the session once and repeating; a second 401 calls
 * onAuthRequired.
 */
package su.synorix.els.lk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.SupportTicket
import su.synorix.els.lk.data.SupportTickets

/**
 * A null client switches the screen to sample data. onRefreshSession is awaited after a 401, and
 * its result decides whether the request is repeated: true repeats it once, false goes straight to
 * onAuthRequired.
 */
@Composable
fun SupportScreen(
    client: CabinetApiClient?,
    baseUrl: String,
    user: CabinetUser,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
) {
    // All requests launch in this scope, which is tied to the composition, so their coroutines are
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Filters are kept as name strings so rememberSaveable can store them; fromName turns them
    // back into values.
    val periodName = rememberSaveable(init = SupportScreenPeriodNameInit)
    val statusName = rememberSaveable(init = SupportScreenStatusNameInit)
    // searchInput is the draft in the text field. appliedSearch is the value the requests actually
    // send, and it changes only through the search and reset buttons.
    val searchInput = rememberSaveable(init = SupportScreenSearchInputInit)
    val appliedSearch = rememberSaveable(init = SupportScreenAppliedSearchInit)
    val period = HistoryPeriod.fromName(periodName.value)
    val status = SupportStatusFilter.fromName(statusName.value)
    // With no client the screen runs on sample tickets and never calls the network.
    val support = remember { mutableStateOf(if (client == null) sampleSupportTickets(user) else null) }
    // Starting as true when a client exists means the first frame shows the full-screen loader. If
    // it started as false, the first frame would find no tickets and no load running, and would
    // show the error screen.
    val isLoading = remember { mutableStateOf(client != null) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // message and messageIsSuccess are read together by the status item: a non-blank message with
    // the flag set is shown as a success, and any other message goes to the status strip with a
    // retry action.
    val message = remember { mutableStateOf<String?>(null) }
    val messageIsSuccess = remember { mutableStateOf(false) }
    // A plain remember, unlike the filters, so expanded tickets collapse again when the state is
    // recreated.
    val expandedTicketIds = remember { mutableStateOf(emptySet<Int>()) }
    val showCreateDialog = rememberSaveable(init = SupportScreenShowCreateDialogInit)
    val createDescription = rememberSaveable(init = SupportScreenCreateDescriptionInit)
    val createDialogMessage = remember { mutableStateOf<String?>(null) }
    val createDialogSuccess = remember { mutableStateOf(false) }
    val isCreating = remember { mutableStateOf(false) }
    // A non-null ticket means the comment dialog is open for that ticket. It is not saveable, so
    // the dialog closes on recreation, while commentText, which is saveable, keeps its draft.
    val commentTicket = remember { mutableStateOf<SupportTicket?>(null) }
    val commentText = rememberSaveable(init = SupportScreenCommentTextInit)
    val commentDialogMessage = remember { mutableStateOf<String?>(null) }
    val isCommenting = remember { mutableStateOf(false) }
    // A new instance is made on each composition and captures the current period and status.
    // Because the LaunchedEffect restarts when the filters change, it always calls the instance
    // built with the new values.
    val reload = SupportScreenRetryLoad(client, period, scope, support, isLoading, isLoadingMore, message, baseUrl, status, onRefreshSession, onAuthRequired, appliedSearch, messageIsSuccess)

    // Sends the new ticket. The dialog stays open with the portal's answer; on success the
    // description is cleared and the list reloads from page 1.
    fun submitTicket() {
        // Without a client the dialog can still open, but pressing send does nothing.
        val apiClient = client ?: return
        isCreating.value = true
        createDialogMessage.value = null
        scope.launch {
            // The text is trimmed only when sending. The repeated call reads the state again, and
            // the field is disabled while the request runs.
            var result = apiClient.createSupportTicket(baseUrl, createDescription.value.trim())
            if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
                result = apiClient.createSupportTicket(baseUrl, createDescription.value.trim())
            }
            // The busy flag is cleared before the 401 check, so the dialog is not left disabled
            // when onAuthRequired takes over.
            isCreating.value = false
            if (result is ApiResult.Failure && result.statusCode == 401) {
                onAuthRequired()
                return@launch
            }
            when (result) {
                is ApiResult.Success -> {
                    createDescription.value = ""
                    createDialogMessage.value = result.value.message
                    createDialogSuccess.value = true
                    // The success text lives in createDialogMessage, so the reset of the screen
                    // message done by loadSupport does not touch it.
                    reload()
                }
                is ApiResult.Failure -> {
                    createDialogMessage.value = result.message
                    createDialogSuccess.value = false
                }
            }
        }
    }

    // Adds the comment to the ticket. On success the dialog closes, the list reloads from page 1
    // and the portal's answer shows above it; a failure stays in the dialog.
    fun submitComment(ticket: SupportTicket) {
        val apiClient = client ?: return
        isCommenting.value = true
        commentDialogMessage.value = null
        scope.launch {
            var result = apiClient.addSupportTicketComment(baseUrl, ticket.id, commentText.value.trim())
            if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
                result = apiClient.addSupportTicketComment(baseUrl, ticket.id, commentText.value.trim())
            }
            isCommenting.value = false
            if (result is ApiResult.Failure && result.statusCode == 401) {
                onAuthRequired()
                return@launch
            }
            when (result) {
                is ApiResult.Success -> {
                    commentTicket.value = null
                    // The order matters. loadSupport clears message and messageIsSuccess before it
                    // launches its request, so the two lines after it set the success text that
                    // stays on screen. Setting them before reload would have them wiped at once; a
                    // later load failure replaces the text again.
                    reload()
                    message.value = result.value.message
                    messageIsSuccess.value = true
                }
                is ApiResult.Failure -> commentDialogMessage.value = result.message
            }
        }
    }

    // Keyed on the applied filters, not the search draft, so typing does not fetch. Without a
    // client the sample tickets are filtered instead.
    LaunchedEffect(client, baseUrl, periodName.value, statusName.value, appliedSearch.value) {
        // In sample mode the filters are applied locally to generated tickets, using the period
        // and status computed in this composition.
        if (client != null) reload() else support.value = sampleSupportTickets(user, period, status, appliedSearch.value)
    }

    // Copied into a local value so the null checks below smart-cast it; a MutableState property
    // cannot be smart-cast.
    val currentSupport = support.value
    // The full-screen loader shows only before any tickets exist; later reloads keep the list.
    if (currentSupport == null && isLoading.value) {
        DashboardLoadingScreen("Загружаем обращения")
        return
    }
    // Reached when no tickets were ever loaded and no load is running. The 401 path sets no
    // message, so it shows the default text here.
    if (currentSupport == null) {
        DashboardErrorScreen(message.value ?: "Не удалось загрузить обращения.", reload)
        return
    }

    // isLoading also becomes true during reloads started by filters, retry, a new ticket or a
    // comment, so the refresh indicator shows for those as well as for a pull.
    PullToRefreshBox(
        isRefreshing = isLoading.value,
        onRefresh = reload,
    ) {
        // The content object is rebuilt on each composition with the non-null currentSupport and
        // the shared states.
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = SupportScreenLazyContent(
                isLoading, message, messageIsSuccess, client, period, scope, support, isLoadingMore, baseUrl, status,
                onRefreshSession, onAuthRequired, appliedSearch, currentSupport, showCreateDialog, periodName, statusName,
                searchInput, createDialogMessage, createDialogSuccess, commentText, expandedTicketIds, commentTicket,
                commentDialogMessage,
            ),
        )
    }

    // The dialog closes only through dismiss. After a successful send it stays open with the
    // portal's answer and an empty field.
    if (showCreateDialog.value) {
        SupportTextDialog(
            title = "Новое обращение",
            label = "Опишите проблему",
            text = createDescription,
            message = createDialogMessage.value,
            isSuccess = createDialogSuccess.value,
            isBusy = isCreating.value,
            onSend = ::submitTicket,
            onDismiss = { showCreateDialog.value = false },
        ) { with(SupportCreateTicketDialogLabel(isCreating.value)) { invoke() } }
    }
    // isSuccess is fixed at false because a successful comment closes this dialog and shows its
    // answer on the screen. Only failures reach commentDialogMessage.
    commentTicket.value?.let { ticket ->
        SupportTextDialog(
            title = "Комментарий к обращению №${ticket.id}",
            label = "Комментарий",
            text = commentText,
            message = commentDialogMessage.value,
            isSuccess = false,
            isBusy = isCommenting.value,
            onSend = { submitComment(ticket) },
            onDismiss = { commentTicket.value = null },
        ) { with(SupportCommentDialogLabel(isCommenting.value)) { invoke() } }
    }
}

// Loads one page of tickets for the period, status and applied search. reset = true starts again
// from page 1 and replaces the list; reset = false appends the next page. A message set by the
// caller after this call stays until the next load.
private fun loadSupport(
    apiClient: CabinetApiClient?,
    period: HistoryPeriod,
    scope: CoroutineScope,
    support: MutableState<SupportTickets?>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    message: MutableState<String?>,
    baseUrl: String,
    status: SupportStatusFilter,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    appliedSearch: MutableState<String>,
    messageIsSuccess: MutableState<Boolean>,
    reset: Boolean,
) {
    // Without a client nothing happens, so retry and load more do nothing in sample mode.
    val localClient = apiClient ?: return
    // Snapshot taken before the request, so an appended page joins the tickets shown when "load
    // more" was pressed.
    val currentSupport = support.value
    // For example, with page 2 shown, reset = false requests page 3 and reset = true requests page
    // 1. With no tickets yet, a non-reset call computes 1 + 1 = 2.
    val nextPage = if (reset) 1 else (currentSupport?.pagination?.page ?: 1) + 1
    val (dateFrom, dateTo) = supportPeriodDates(period)
    // The search is read once, so the repeated request after a 401 sends the same text even if it
    // changes meanwhile.
    val search = appliedSearch.value
    // A page-1 load sets isLoading, which drives the pull indicator, the status strip and the
    // disabled filters. An append sets only isLoadingMore, which drives the label of the load-more
    // button.
    if (reset) isLoading.value = true else isLoadingMore.value = true
    // Cleared synchronously, before the coroutine starts, which is why a caller can set a message
    // right after this call.
    message.value = null
    messageIsSuccess.value = false
    scope.launchLatest(support) {
        var result = localClient.supportTickets(baseUrl, dateFrom, dateTo, status.apiValue, search, nextPage)
        // On 401 the session is refreshed once and the identical request repeated.
        if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
            result = localClient.supportTickets(baseUrl, dateFrom, dateTo, status.apiValue, search, nextPage)
        }
        // Both flags are cleared here because this branch returns before the common reset at the
        // end.
        if (result is ApiResult.Failure && result.statusCode == 401) {
            isLoading.value = false
            isLoadingMore.value = false
            onAuthRequired()
            return@launchLatest
        }
        when (result) {
            is ApiResult.Success -> support.value = if (reset || currentSupport == null) {
                result.value
            } else {
                result.value.copy(items = currentSupport.items + result.value.items)
            }
            is ApiResult.Failure -> {
                // On failure the current tickets stay on screen, and the text appears in the
                // status strip with a retry action.
                message.value = result.message
                messageIsSuccess.value = false
            }
        }
        // Cleared after both success and failure. Only one of the two flags was set, but clearing
        // both is harmless.
        isLoading.value = false
        isLoadingMore.value = false
    }
}

/**
 * Stateless: every change goes out through a callback. The filter buttons, search field and search
 * buttons are disabled while isLoading is true, so a filter cannot change during a page-1 load.
 * The counts come from the summary in the last response, not from the number of loaded items.
 */
@Composable
fun SupportSummaryCard(
    tickets: SupportTickets,
    period: HistoryPeriod,
    status: SupportStatusFilter,
    searchInput: String,
    isLoading: Boolean,
    onCreateTicket: () -> Unit,
    onPeriodChange: (HistoryPeriod) -> Unit,
    onStatusChange: (SupportStatusFilter) -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchApply: () -> Unit,
    onSearchReset: () -> Unit,
) {
    DashboardSectionCard("Поддержка", "Обращения") {
        FilterGroup(title = "Период обращений", description = "Выберите, за какой срок показать заявки") {
            SupportSummaryPeriodContent(period, isLoading, onPeriodChange)()
        }
        FilterGroup(title = "Состояние", description = "Покажите все, открытые или закрытые заявки") {
            SupportSummaryStatusContent(status, isLoading, onStatusChange)()
        }
        FilterGroup(title = "Поиск", description = "Найдите заявку по номеру или тексту") {
            OutlinedTextField(
                value = searchInput,
                onValueChange = onSearchChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                label = { Text("Номер или текст") },
                singleLine = true,
                colors = dashboardTextFieldColors(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onSearchApply, enabled = !isLoading, colors = profileButtonColors()) { Text("Найти") }
                TextButton(onClick = onSearchReset, enabled = !isLoading) { Text("Сбросить", color = pinMutedInk) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DashboardSmallStat("Всего", tickets.summary.total.toString(), Modifier.weight(1f))
            DashboardSmallStat("Открытые", tickets.summary.open.toString(), Modifier.weight(1f))
            DashboardSmallStat("Закрытые", tickets.summary.completed.toString(), Modifier.weight(1f))
        }
        Button(onClick = onCreateTicket, modifier = Modifier.fillMaxWidth(), colors = profileButtonColors()) {
            Text("Создать обращение", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Stateless. Expansion state, comment opening and paging are all handled by the callbacks.
 */
@Composable
fun SupportTicketListCard(
    tickets: SupportTickets,
    expandedTicketIds: Set<Int>,
    isLoadingMore: Boolean,
    onToggleExpanded: (Int) -> Unit,
    onAddComment: (SupportTicket) -> Unit,
    onLoadMore: () -> Unit,
) {
    DashboardSectionCard("Заявки", "Список обращений") {
        if (tickets.items.isEmpty()) {
            // Uses the portal's message for an empty list and falls back to a fixed text when it
            // is blank.
            Text(tickets.message.ifBlank { "Обращения за выбранный период не найдены." }, color = pinMutedInk, style = MaterialTheme.typography.body2)
        }
        tickets.items.forEach { ticket ->
            val expanded = ticket.id in expandedTicketIds
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF8FAFC))
                    .border(1.dp, pinBorder, RoundedCornerShape(8.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row {
                    Text("Заявка №${ticket.id}", color = pinInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Open tickets show their state in blue and others in green.
                    Text(ticket.stateName, color = if (ticket.isOpen) dashboardBlue else pinGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // Blank parts are dropped before joining. For example, a blank subtype gives "date
                // · type" with no dangling separator.
                Text(
                    listOf(formatDateTime(ticket.date), ticket.typeName, ticket.subtypeName).filter { it.isNotBlank() }.joinToString(" · "),
                    color = pinMutedInk,
                    style = MaterialTheme.typography.caption,
                )
                // A collapsed ticket shows at most two lines of its description; an expanded one
                // shows all of it.
                Text(ticket.description, color = pinInk, style = MaterialTheme.typography.body2, maxLines = if (expanded) Int.MAX_VALUE else 2)
                // An expanded ticket lists its comments and actions in the portal's order.
                if (expanded) {
                    ticket.actions.forEach { action ->
                        Text("${formatDateTime(action.date)} · ${action.typeName}", color = pinMutedInk, style = MaterialTheme.typography.caption)
                        Text(action.description, color = pinInk, style = MaterialTheme.typography.body2)
                    }
                    TextButton(onClick = { onAddComment(ticket) }, contentPadding = PaddingValues(0.dp)) {
                        Text("Добавить комментарий", color = pinGreen, fontWeight = FontWeight.Bold)
                    }
                }
                TextButton(onClick = { onToggleExpanded(ticket.id) }, contentPadding = PaddingValues(0.dp)) {
                    Text(if (expanded) "Свернуть" else "Подробнее", color = dashboardBlue)
                }
            }
        }
        // More pages remain while the loaded page is before the last one.
        if (tickets.pagination.page < tickets.pagination.pages) {
            // Disabled while a page is being appended, so further taps cannot start another append
            // until it finishes.
            Button(onClick = onLoadMore, modifier = Modifier.fillMaxWidth(), enabled = !isLoadingMore, colors = profileButtonColors()) {
                Text(if (isLoadingMore) "Загружаем..." else "Показать ещё", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Delegates to the shared HistoryPeriodSelector.
 */
@Composable
fun SupportPeriodSelector(period: HistoryPeriod, enabled: Boolean, onSelected: (HistoryPeriod) -> Unit) =
    HistoryPeriodSelector(current = period, enabled = enabled, onSelect = onSelected)

/**
 * Shows one equal-width button for each SupportStatusFilter entry and marks the one equal to
 * status.
 */
@Composable
fun SupportStatusSelector(status: SupportStatusFilter, enabled: Boolean, onSelected: (SupportStatusFilter) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        SupportStatusFilter.entries.forEach { item ->
            FilterOptionButton(
                label = item.label,
                selected = item == status,
                modifier = Modifier.weight(1f),
                enabled = enabled,
                onClick = { onSelected(item) },
            )
        }
    }
}

/**
 * The create-ticket and comment dialogs: one text field, the portal's answer under it, and a send
 * button whose label the caller supplies.
 */
@Composable
private fun SupportTextDialog(
    title: String,
    label: String,
    text: MutableState<String>,
    message: String?,
    isSuccess: Boolean,
    isBusy: Boolean,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
    sendLabel: @Composable RowScope.() -> Unit,
) {
    // Tapping outside and the close button both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = pinInk, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isBusy,
                    label = { Text(label) },
                    colors = dashboardTextFieldColors(),
                )
                // The answer appears only when it is non-blank, in success or failure style
                // depending on isSuccess.
                if (!message.isNullOrBlank()) PaymentMessage(message, isSuccess)
            }
        },
        confirmButton = { TextButton(onClick = onSend, enabled = !isBusy, content = sendLabel) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть", color = pinMutedInk) } },
    )
}

/**
 * Emits up to three list items: an optional status item, the summary card and the ticket list. All
 * the shared states are passed through from SupportScreen. currentSupport is the non-null snapshot
 * taken in that composition.
 */
private class SupportScreenLazyContent(
    private val isLoading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val messageIsSuccess: MutableState<Boolean>,
    private val apiClient: CabinetApiClient?,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val support: MutableState<SupportTickets?>,
    private val isLoadingMore: MutableState<Boolean>,
    private val baseUrl: String,
    private val status: SupportStatusFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val appliedSearch: MutableState<String>,
    private val currentSupport: SupportTickets,
    private val showCreateDialog: MutableState<Boolean>,
    private val periodName: MutableState<String>,
    private val statusName: MutableState<String>,
    private val searchInput: MutableState<String>,
    private val createDialogMessage: MutableState<String?>,
    private val createDialogSuccess: MutableState<Boolean>,
    private val commentText: MutableState<String>,
    private val expandedTicketIds: MutableState<Set<Int>>,
    private val commentTicket: MutableState<SupportTicket?>,
    private val commentDialogMessage: MutableState<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // The labelled run lets the early return skip only the status item; the summary and ticket
        // items are still added.
        run messageItem@{
            // The message item is shown while loading or when there is a non-blank message
            if (!isLoading.value) {
                val mutableState: MutableState<String?> = message
                val sequence: CharSequence? = mutableState.value
                if (sequence == null || sequence.isBlank()) {
                    return@messageItem
                }
            }
            listScope.item {
                with(SupportScreenStatusItem(
                    messageIsSuccess = messageIsSuccess,
                    message = message,
                    isLoading = isLoading,
                    apiClient = apiClient,
                    period = period,
                    scope = scope,
                    support = support,
                    isLoadingMore = isLoadingMore,
                    baseUrl = baseUrl,
                    status = status,
                    onRefreshSession = onRefreshSession,
                    onAuthRequired = onAuthRequired,
                    appliedSearch = appliedSearch,
                )) { invoke() }
            }
        }
        val items: @Composable LazyItemScope.() -> Unit = item@{
            SupportSummaryItem(
                currentSupport = currentSupport,
                period = period,
                status = status,
                showCreateDialog = showCreateDialog,
                periodName = periodName,
                statusName = statusName,
                searchInput = searchInput,
                appliedSearch = appliedSearch,
                isLoading = isLoading,
                createDialogMessage = createDialogMessage,
                createDialogSuccess = createDialogSuccess,
            ).invoke(this)
        }
        // Both items are added without a key or content type.
        listScope.item(null, null, items)
        val ticketsItem: @Composable LazyItemScope.() -> Unit = ticketsContent@{
            SupportTicketsItem(
                currentSupport = currentSupport,
                commentText = commentText,
                expandedTicketIds = expandedTicketIds,
                isLoadingMore = isLoadingMore,
                commentTicket = commentTicket,
                commentDialogMessage = commentDialogMessage,
                apiClient = apiClient,
                period = period,
                scope = scope,
                support = support,
                isLoading = isLoading,
                message = message,
                baseUrl = baseUrl,
                status = status,
                onRefreshSession = onRefreshSession,
                onAuthRequired = onAuthRequired,
                appliedSearch = appliedSearch,
                messageIsSuccess = messageIsSuccess,
            ).invoke(this)
        }
        listScope.item(null, null, ticketsItem)
    }
}

/**
 * A non-blank message with messageIsSuccess set shows as a success message, for example after a
 * comment is added. Any other case goes to the status strip with a page-1 retry. A failed load
 * sets the flag to false, so its text always lands in the strip.
 */
private class SupportScreenStatusItem(
    private val messageIsSuccess: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val apiClient: CabinetApiClient?,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val support: MutableState<SupportTickets?>,
    private val isLoadingMore: MutableState<Boolean>,
    private val baseUrl: String,
    private val status: SupportStatusFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val appliedSearch: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val currentMessage = message.value
        if (messageIsSuccess.value && currentMessage != null && currentMessage.isNotBlank()) {
            PaymentMessage(
                message = currentMessage,
                isSuccess = true
            )
        } else {
            DashboardStatusStrip(
                isLoading = isLoading.value,
                message = message.value,
                onRetry = SupportScreenRetryLoad(
                    apiClient = apiClient,
                    period = period,
                    scope = scope,
                    support = support,
                    isLoading = isLoading,
                    isLoadingMore = isLoadingMore,
                    message = message,
                    baseUrl = baseUrl,
                    status = status,
                    onRefreshSession = onRefreshSession,
                    onAuthRequired = onAuthRequired,
                    appliedSearch = appliedSearch,
                    messageIsSuccess = messageIsSuccess
                )
            )
        }
    }
}

/**
 * Connects the summary card's callbacks to classes that write the shared filter, search and dialog
 * states. Those writes change the LaunchedEffect keys, and that is what starts new loads.
 */
private class SupportSummaryItem(
    private val currentSupport: SupportTickets,
    private val period: HistoryPeriod,
    private val status: SupportStatusFilter,
    private val showCreateDialog: MutableState<Boolean>,
    private val periodName: MutableState<String>,
    private val statusName: MutableState<String>,
    private val searchInput: MutableState<String>,
    private val appliedSearch: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val createDialogMessage: MutableState<String?>,
    private val createDialogSuccess: MutableState<Boolean>
) {
    @Composable
    fun invoke(item: LazyItemScope) =
        SupportSummaryCard(
            tickets = currentSupport,
            period = period,
            status = status,
            searchInput = searchInput.value,
            isLoading = isLoading.value,
            onCreateTicket = SupportScreenShowCreateDialog(createDialogMessage, createDialogSuccess, showCreateDialog),
            onPeriodChange = SupportScreenPeriodSelected(periodName),
            onStatusChange = SupportScreenStatusSelected(statusName),
            onSearchChange = SupportScreenSearchChanged(searchInput),
            onSearchApply = SupportScreenSearchApplied(searchInput, appliedSearch),
            onSearchReset = SupportScreenSearchCleared(searchInput, appliedSearch)
        )
}

/**
 * Connects the ticket list's callbacks to expansion toggling, opening the comment dialog and
 * appending the next page.
 */
private class SupportTicketsItem(
    private val currentSupport: SupportTickets,
    private val commentText: MutableState<String>,
    private val expandedTicketIds: MutableState<Set<Int>>,
    private val isLoadingMore: MutableState<Boolean>,
    private val commentTicket: MutableState<SupportTicket?>,
    private val commentDialogMessage: MutableState<String?>,
    private val apiClient: CabinetApiClient?,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val support: MutableState<SupportTickets?>,
    private val isLoading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val baseUrl: String,
    private val status: SupportStatusFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val appliedSearch: MutableState<String>,
    private val messageIsSuccess: MutableState<Boolean>
) {
    @Composable
    fun invoke(item: LazyItemScope) =
        SupportTicketListCard(
            tickets = currentSupport,
            expandedTicketIds = expandedTicketIds.value,
            isLoadingMore = isLoadingMore.value,
            onToggleExpanded = ToggleTicketExpanded(expandedTicketIds),
            onAddComment = OpenCommentDialog(
                commentTicket = commentTicket,
                commentText = commentText,
                commentDialogMessage = commentDialogMessage
            ),
            onLoadMore = SupportLoadMoreAction(
                apiClient = apiClient,
                period = period,
                scope = scope,
                support = support,
                isLoading = isLoading,
                isLoadingMore = isLoadingMore,
                message = message,
                baseUrl = baseUrl,
                status = status,
                onRefreshSession = onRefreshSession,
                onAuthRequired = onAuthRequired,
                appliedSearch = appliedSearch,
                messageIsSuccess = messageIsSuccess
            )
        )
}

/**
 * Always loads with reset = true, so it requests page 1 and replaces the list. It is used for the
 * initial load, filter changes, pull to refresh, retry and the reloads after a create or a
 * comment.
 */
private class SupportScreenRetryLoad(
    private val apiClient: CabinetApiClient?,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val support: MutableState<SupportTickets?>,
    private val isLoading: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val baseUrl: String,
    private val status: SupportStatusFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val appliedSearch: MutableState<String>,
    private val messageIsSuccess: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        loadSupport(
            apiClient = apiClient,
            period = period,
            scope = scope,
            support = support,
            isLoading = isLoading,
            isLoadingMore = isLoadingMore,
            message = message,
            baseUrl = baseUrl,
            status = status,
            onRefreshSession = onRefreshSession,
            onAuthRequired = onAuthRequired,
            appliedSearch = appliedSearch,
            messageIsSuccess = messageIsSuccess,
            reset = true
        )
    }
}

/**
 * Always loads with reset = false, passed as the last positional argument, so the next page is
 * appended to the tickets held at the moment of the call.
 */
private class SupportLoadMoreAction(
    private val apiClient: CabinetApiClient?,
    private val period: HistoryPeriod,
    private val scope: CoroutineScope,
    private val support: MutableState<SupportTickets?>,
    private val isLoading: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val baseUrl: String,
    private val status: SupportStatusFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val appliedSearch: MutableState<String>,
    private val messageIsSuccess: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        loadSupport(
            apiClient = apiClient,
            period = period,
            scope = scope,
            support = support,
            isLoading = isLoading,
            isLoadingMore = isLoadingMore,
            message = message,
            baseUrl = baseUrl,
            status = status,
            onRefreshSession = onRefreshSession,
            onAuthRequired = onAuthRequired,
            appliedSearch = appliedSearch,
            messageIsSuccess = messageIsSuccess,
            false
        )
    }
}

private class ToggleTicketExpanded(
    private val expandedTicketIds: MutableState<Set<Int>>
) : (Int) -> Unit {
    override fun invoke(ticketId: Int) {
        // Each toggle assigns a new set, so the state sees a changed value and the list
        // recomposes. For example, {3} becomes {3, 5} when ticket 5 opens, and {3} again when it
        // closes.
        expandedTicketIds.value = if (expandedTicketIds.value.contains(ticketId)) {
            expandedTicketIds.value - ticketId
        } else {
            expandedTicketIds.value + ticketId
        }
    }
}

private class OpenCommentDialog(
    private val commentTicket: MutableState<SupportTicket?>,
    private val commentText: MutableState<String>,
    private val commentDialogMessage: MutableState<String?>
) : (SupportTicket) -> Unit {
    /**
     * The draft and the previous answer are cleared on each opening, so text typed for one ticket
     * does not carry over to another.
     */
    override fun invoke(ticket: SupportTicket) {
        commentTicket.value = ticket
        commentText.value = ""
        commentDialogMessage.value = null
    }
}

private class SupportScreenShowCreateDialog(
    private val createDialogMessage: MutableState<String?>,
    private val createDialogSuccess: MutableState<Boolean>,
    private val showCreateDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only the previous answer and its style are reset. The description draft is kept, so unsent
     * text is still there when the dialog reopens.
     */
    override fun invoke() {
        createDialogMessage.value = null
        createDialogSuccess.value = false
        showCreateDialog.value = true
    }
}

private class SupportScreenPeriodSelected(
    private val periodName: MutableState<String>,
) : (HistoryPeriod) -> Unit {
    override fun invoke(it: HistoryPeriod) {
        // Stored as the enum name so it can be saved; SupportScreen reads it back with
        // HistoryPeriod.fromName.
        periodName.value = it.name
    }
}

private class SupportScreenStatusSelected(
    private val statusName: MutableState<String>,
) : (SupportStatusFilter) -> Unit {
    override fun invoke(it: SupportStatusFilter) {
        // Stored as the enum name and read back with SupportStatusFilter.fromName.
        statusName.value = it.name
    }
}

private class SupportScreenSearchChanged(
    private val searchInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Limits the draft to 100 characters. For example, pasting 150 characters keeps the first
        // 100.
        searchInput.value = it.take(100)
    }
}

private class SupportScreenSearchApplied(
    private val searchInput: MutableState<String>,
    private val appliedSearch: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Applying the trimmed draft changes a LaunchedEffect key and so reloads page 1. Applying
        // the same trimmed text again leaves the state unchanged, and no new load starts.
        appliedSearch.value = searchInput.value.trim()
    }
}

private class SupportScreenSearchCleared(
    private val searchInput: MutableState<String>,
    private val appliedSearch: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Clears both the draft and the applied search. If the applied search was already empty,
        // the keys do not change and no reload happens.
        searchInput.value = ""
        appliedSearch.value = ""
    }
}

/**
 * Holds the arguments for the period selector shown inside FilterGroup. The selector is disabled
 * while isLoading is true.
 */
private class SupportSummaryPeriodContent(
    private val period: HistoryPeriod,
    private val isLoading: Boolean,
    private val onPeriodSelected: (HistoryPeriod) -> Unit,
) {
    @Composable
    operator fun invoke() {
        SupportPeriodSelector(period = period, enabled = !isLoading, onSelected = onPeriodSelected)
    }
}

/**
 * Holds the arguments for the status selector. Like the period selector, it is disabled during a
 * page-1 load.
 */
private class SupportSummaryStatusContent(
    private val status: SupportStatusFilter,
    private val isLoading: Boolean,
    private val onStatusSelected: (SupportStatusFilter) -> Unit,
) {
    @Composable
    operator fun invoke() {
        SupportStatusSelector(status = status, enabled = !isLoading, onSelected = onStatusSelected)
    }
}

/**
 * The send label changes while a ticket is being created, alongside the disabled button.
 */
private class SupportCreateTicketDialogLabel(
    private val isBusy: Boolean
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (isBusy) {
                "Отправляем..."
            } else {
                "Отправить"
            }
        )
    }
}

/**
 * The send label changes while a comment is being added.
 */
private class SupportCommentDialogLabel(
    private val isBusy: Boolean
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (isBusy) {
                "Добавляем..."
            } else {
                "Добавить"
            }
        )
    }
}

/**
 * Initial period for the filter, stored as a name and read back through HistoryPeriod.fromName.
 */
private object SupportScreenPeriodNameInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf<String>("SixMonths")
    }
}

/**
 * Initial status filter, stored as a name and read back through SupportStatusFilter.fromName.
 */
private object SupportScreenStatusNameInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf<String>("All")
    }
}

/**
 * The search draft starts empty.
 */
private object SupportScreenSearchInputInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf<String>("")
    }
}

/**
 * The applied search starts empty, so the first load sends an empty search.
 */
private object SupportScreenAppliedSearchInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf<String>("")
    }
}

/**
 * The create dialog starts closed.
 */
private object SupportScreenShowCreateDialogInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf<Boolean>(false)
    }
}

private object SupportScreenCreateDescriptionInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf<String>("")
    }
}

private object SupportScreenCommentTextInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf<String>("")
    }
}
