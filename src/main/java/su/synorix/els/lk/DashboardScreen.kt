/*
 * The dashboard loads one summary from the API client and shows it as a lazy list of cards, with
 * pull-to-refresh reloading the whole summary. DashboardScreen owns the summary, the loading flag
 * and the error. It passes its reload lambda down, so the metric grid and the services card can
 * refresh the page after a promised payment or a tariff change. The dashboard load and the tariff
 * options load each retry once on a 401 when onRefreshSession returns true, and call
 * onAuthRequired if the 401 remains. TariffChangeDialog loads its own options when shown and keeps
 * its own selection and message state.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.DashboardAccountNotice
import su.synorix.els.lk.data.DashboardContract
import su.synorix.els.lk.data.DashboardFinance
import su.synorix.els.lk.data.DashboardServices
import su.synorix.els.lk.data.DashboardSummary
import su.synorix.els.lk.data.DashboardTariff
import su.synorix.els.lk.data.DashboardTelephony
import su.synorix.els.lk.data.DashboardTickets
import su.synorix.els.lk.data.TariffChangeOption
import su.synorix.els.lk.data.TariffChangeOptions

@Composable
fun DashboardScreen(
    client: CabinetApiClient?,
    baseUrl: String,
    user: CabinetUser,
    onRefreshSession: suspend () -> Boolean = { false },
    onAuthRequired: () -> Unit = DashboardScreenNoOp,
) {
    // A null client shows only a placeholder, and the function returns before any state is
    // remembered, so nothing is loaded.
    val apiClient = client ?: run {
        PlaceholderScreen(CabinetSection.Dashboard.title, "Сводка доступна после подключения к серверу.")
        return
    }
    val scope = rememberCoroutineScope()
    var summary by remember { mutableStateOf<DashboardSummary?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the id of the notice the user hid. A later summary whose notice has a different id
    // shows the card again, while the same id stays hidden across reloads.
    val dismissedNoticeId = remember(calculation = DismissedAccountNoticeIdState)

    // The old summary is kept while isLoading is true, so a reload leaves the list on screen under
    // the refresh indicator instead of returning to the full-screen spinner.
    fun load() {
        isLoading = true
        scope.launch {
            var result = apiClient.dashboardSummary(baseUrl)
            // A 401 is retried once after a successful session refresh; a second 401 signs out.
            if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
                result = apiClient.dashboardSummary(baseUrl)
            }
            // This 401 can come from a first call whose refresh returned false, or from the retry.
            // Either way it signs out and leaves summary and error as they were.
            if (result is ApiResult.Failure && result.statusCode == 401) {
                isLoading = false
                onAuthRequired()
                return@launch
            }
            when (result) {
                is ApiResult.Success -> {
                    // A success clears any earlier error. A failure only sets the error, so a
                    // failed reload keeps the last good summary on screen.
                    summary = result.value
                    error = null
                }
                is ApiResult.Failure -> error = result.message
            }
            isLoading = false
        }
    }

    // The keys cause a reload when the client, base URL or user id changes. A recomposition with
    // the same keys does not reload.
    LaunchedEffect(apiClient, baseUrl, user.id) { load() }

    val current = summary
    // The first load shows the spinner, and a first load that fails shows the error screen with a
    // retry. Once a summary exists, later failures never return to either screen.
    if (current == null && isLoading) {
        DashboardLoadingScreen("Загружаем личный кабинет")
        return
    }
    if (current == null) {
        DashboardErrorScreen(error ?: "Не удалось загрузить данные.") { load() }
        return
    }
    val context = LocalContext.current
    PullToRefreshBox(isRefreshing = isLoading, onRefresh = { load() }) {
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // takeIf drops the notice when its id matches the dismissed id, so no item is added
            // for it.
            current.accountNotice?.takeIf { it.id != dismissedNoticeId.value }?.let { notice ->
                item {
                    // The open action is given the same callback that the hide button uses, and it
                    // can set the dismissed id too.
                    DashboardAccountNoticeCard(notice, AccountNoticeOpenAction(context, notice) { dismissedNoticeId.value = notice.id }) {
                        dismissedNoticeId.value = notice.id
                    }
                }
            }
            // DashboardContentLazyColumn returns a function that is applied to this LazyListScope,
            // so its items follow the notice card in the same list.
            DashboardContentLazyColumn(current, isLoading, error, apiClient, baseUrl, { load() }, onAuthRequired, onRefreshSession)(this)
        }
    }
}

@Composable
private fun DashboardAccountNoticeCard(notice: DashboardAccountNotice, onOpen: () -> Unit, onDismiss: () -> Unit) {
    DashboardSectionCard(kicker = "Уведомление", title = notice.title) {
        notice.paragraphs.forEach { Text(it, color = pinMutedInk, style = MaterialTheme.typography.body2) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The open button appears only when primaryUrl is non-blank. The hide button is always
            // shown.
            if (notice.primaryUrl.isNotBlank()) TextButton(onClick = onOpen) { AccountNoticeActionLabel(notice)(this) }
            TextButton(onClick = onDismiss) { Text("Скрыть", color = pinMutedInk) }
        }
    }
}

@Composable
internal fun DashboardHeroCard(contract: DashboardContract) {
    // The balance is drawn in the danger colour only when it is below zero. A zero balance uses
    // the normal ink.
    DashboardSectionCard(kicker = "Договор ${contract.contractNumber}", title = contract.displayName) {
        Text(
            formatMoney(contract.balance),
            color = if (contract.balance < 0) dashboardDanger else pinInk,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        // A blank internet label falls back to the raw status, and a blank actual address below
        // falls back to the legal address.
        DashboardInfoRow("Интернет", contract.internet.label.ifBlank { contract.internet.status })
        DashboardInfoRow("Логин", contract.login)
        DashboardInfoRow("Адрес", contract.actualAddress.ifBlank { contract.legalAddress })
        DashboardInfoRow("Телефоны", phonesText(contract.phones))
        DashboardInfoRow("Подключён", formatDate(contract.connectDate))
    }
}

@Composable
internal fun DashboardMetricGrid(
    summary: DashboardSummary,
    apiClient: CabinetApiClient,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    onRefresh: () -> Unit,
) {
    // This state is local to the grid. The busy flag disables the action button, the message and
    // success flag feed the PaymentMessage below, and all three holders are passed to
    // submitPromisedPayment.
    val scope = rememberCoroutineScope()
    val isPromisedBusy = remember { mutableStateOf(false) }
    val promisedMessage = remember { mutableStateOf("") }
    val promisedSuccess = remember { mutableStateOf(false) }
    val promised = summary.finance.promisedPayment
    val eligibility = summary.promisedPaymentEligibility
    // There are always four metrics, so chunked(2) gives two rows of two, each cell weighted 1f to
    // share the row width equally.
    val metrics = listOf(
        DashboardMetricUiV2("Баланс", formatMoney(summary.contract.balance), "Кредит: ${formatMoney(summary.contract.credit)}", if (summary.contract.balance < 0) dashboardDanger else pinGreen),
        DashboardMetricUiV2("К оплате", formatMoney(summary.finance.recommendedPayment), "Рекомендуемый платёж", dashboardBlue),
        DashboardMetricUiV2("В месяц", formatMoney(summary.services.monthlyTotal), servicesCountLabel(summary.services.counts.servicesTotal), pinInk),
        if (promised.active) {
            // An active promised payment shows its amount and expiry, with no action. Otherwise
            // the eligibility amount is shown, a blank reason is replaced by an eligible or
            // unavailable default, and the action label is set only when eligible.
            DashboardMetricUiV2("Доверительный платёж", formatMoney(promised.amount), "До ${formatDateTime(promised.burnTime)}", dashboardWarning)
        } else {
            DashboardMetricUiV2(
                "Доверительный платёж",
                formatMoney(eligibility.amount),
                eligibility.reason.ifBlank { if (eligibility.eligible) "Можно подключить" else "Недоступен" },
                dashboardWarning,
                actionLabel = if (eligibility.eligible) "Подключить" else null
            )
        }
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        metrics.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { metric ->
                    Column(modifier = Modifier.weight(1f)) {
                        DashboardSmallStat(metric.label, metric.value, modifier = Modifier.fillMaxWidth(), valueColor = metric.color)
                        Text(metric.note, color = pinMutedInk, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
                        if (metric.actionLabel != null) {
                            // Only the promised-payment metric can have an action label. Busy is
                            // set before the coroutine starts, so a second tap cannot launch
                            // again, and clearing it is left to submitPromisedPayment, which
                            // receives the holder.
                            TextButton(
                                enabled = !isPromisedBusy.value,
                                onClick = {
                                    isPromisedBusy.value = true
                                    scope.launch {
                                        submitPromisedPayment(apiClient, baseUrl, onRefreshSession, onAuthRequired, onRefresh, isPromisedBusy, promisedMessage, promisedSuccess)
                                    }
                                }
                            ) {
                                // While busy, the metric's own label is swapped for the busy
                                // label.
                                if (isPromisedBusy.value) with(PromisedPaymentButtonLabel(true)) { Content() } else with(DashboardMetricActionLabel(metric)) { Content() }
                            }
                        }
                    }
                }
            }
        }
        // The message is shown only when it is non-blank.
        if (promisedMessage.value.isNotBlank()) PaymentMessage(promisedMessage.value, promisedSuccess.value)
    }
}

@Composable
internal fun DashboardServicesCard(
    services: DashboardServices,
    apiClient: CabinetApiClient,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Holds the tariff whose change dialog is open, with null meaning no dialog. Dismissing resets
    // it to null, and a successful change calls onRefresh, which reloads the dashboard.
    val tariffDialog = remember { mutableStateOf<DashboardTariff?>(null) }
    DashboardSectionCard(kicker = "Услуги", title = servicesCountLabel(services.counts.servicesTotal)) {
        services.tariffs.forEach { tariff ->
            DashboardInfoRow(tariff.name, "${formatMoney(tariff.monthlyTotal)} в месяц · с ${formatDate(tariff.connectedFrom)}")
            // The next-period row appears only when a next tariff id is set.
            if (tariff.nextTariffId != null) DashboardInfoRow("Со следующего периода", tariff.nextTariffName)
            TextButton(onClick = TariffSelectAction(tariff, tariffDialog)) { Text("Сменить тариф", color = pinGreen, fontWeight = FontWeight.Bold) }
        }
        services.periodicServices.forEach { service -> DashboardInfoRow(service.name, formatMoney(service.cost)) }
        DashboardInfoRow("Итого в месяц", formatMoney(services.monthlyTotal))
    }
    tariffDialog.value?.let { tariff ->
        TariffChangeDialog(tariff, apiClient, baseUrl, onRefreshSession, onAuthRequired, onDismiss = { tariffDialog.value = null }, onChanged = onRefresh)
    }
}

@Composable
internal fun TariffChangeDialog(
    tariff: DashboardTariff,
    apiClient: CabinetApiClient,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // These holders are remembered inside the dialog, which leaves composition when tariffDialog
    // becomes null. Each opening therefore starts fresh, with isLoading true and nothing selected.
    val options = remember { mutableStateOf<TariffChangeOptions?>(null) }
    val selected = remember { mutableStateOf<TariffChangeOption?>(null) }
    val message = remember { mutableStateOf("") }
    val messageIsSuccess = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Смена тарифа", color = pinInk, fontWeight = FontWeight.Bold) },
        text = {
            // The options load from inside the dialog, once its content is shown.
            LaunchedEffect(tariff.tariffLinkId) {
                var result = apiClient.tariffChangeOptions(baseUrl, tariff.tariffLinkId)
                if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
                    result = apiClient.tariffChangeOptions(baseUrl, tariff.tariffLinkId)
                }
                // Loading is cleared before the result is checked, so the spinner stops on success
                // and on failure alike.
                isLoading.value = false
                // A failure that is still 401 after the optional retry calls onAuthRequired. Any
                // other failure is shown as the message.
                when (result) {
                    is ApiResult.Success -> {
                        options.value = result.value
                        // When changes are unavailable, the server message is shown, or a default
                        // if it is blank, and the options list below stays empty.
                        if (!result.value.available) message.value = result.value.message.ifBlank { "Смена тарифа сейчас недоступна." }
                    }
                    is ApiResult.Failure -> if (result.statusCode == 401) onAuthRequired() else message.value = result.message
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Prefers the current tariff name from the loaded options and falls back to the
                // dashboard's tariff name until they arrive.
                Text("Текущий тариф: ${options.value?.current?.name ?: tariff.name}", color = pinMutedInk)
                if (isLoading.value) CircularProgressIndicator(color = pinGreen)
                options.value?.takeIf { it.available }?.options?.forEach { option ->
                    FilterOptionButton(
                        label = "${option.name} · ${tariffOptionPrice(option)}",
                        selected = selected.value == option,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmitting.value,
                        onClick = TariffChangeOptionAction(option, options.value?.current, tariff, selected, message, messageIsSuccess)
                    )
                }
                if (message.value.isNotBlank()) PaymentMessage(message.value, messageIsSuccess.value)
            }
        },
        confirmButton = {
            if (selected.value != null) {
                // The confirm button exists only once an option is selected. It is disabled while
                // a submit runs, and the submit action receives every holder it updates.
                TextButton(
                    enabled = !isSubmitting.value,
                    onClick = TariffChangeSubmitAction(apiClient, tariff, scope, selected, options, message, messageIsSuccess, isSubmitting, baseUrl, onRefreshSession, onAuthRequired, onChanged)
                ) { with(TariffChangeSubmitLabel(isSubmitting)) { Content() } }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть", color = pinMutedInk) } },
        shape = RoundedCornerShape(8.dp),
        backgroundColor = Color.White,
    )
}

@Composable
internal fun DashboardFinanceCard(finance: DashboardFinance) {
    DashboardSectionCard(kicker = "Финансы", title = "Платежи и списания") {
        DashboardInfoRow("Рекомендуемый платёж", formatMoney(finance.recommendedPayment))
        // The promised-payment row is shown only while the promised payment is active.
        if (finance.promisedPayment.active) {
            DashboardInfoRow("Доверительный платёж", "${formatMoney(finance.promisedPayment.amount)} до ${formatDateTime(finance.promisedPayment.burnTime)}")
        }
        // Each chart month shows payments with a plus sign and expenses with a minus sign.
        finance.chart.forEach { month ->
            DashboardInfoRow(month.label, "+${formatMoney(month.paymentsTotal)} / −${formatMoney(month.expensesTotal)}")
        }
        finance.lastPayments.forEach { payment ->
            DashboardInfoRow("${formatDate(payment.date)} · ${payment.methodName}", formatMoney(payment.amount))
        }
    }
}

@Composable
internal fun DashboardTelephonyCard(telephony: DashboardTelephony) {
    // An empty numbers list joins to a blank string, which is replaced by the no-numbers title.
    DashboardSectionCard(kicker = "Телефония", title = telephony.numbers.joinToString(", ").ifBlank { "Номера не подключены" }) {
        // When telephony is unavailable, only the message is shown, and the return skips the call
        // and billing rows.
        if (!telephony.available) {
            Text(telephony.message.ifBlank { "Телефония недоступна." }, color = pinMutedInk, style = MaterialTheme.typography.body2)
            return@DashboardSectionCard
        }
        DashboardInfoRow("Звонки", "${telephony.callsTotal} · ${telephony.minutesTotal} мин · ${formatTelephonyMoney(telephony.costTotal)}")
        telephony.directions.forEach { direction ->
            DashboardInfoRow(direction.name, "${direction.calls} · ${direction.minutes} мин · ${formatTelephonyMoney(direction.cost)}")
        }
        // Billing balance and tariffs are listed only when billing is available.
        if (telephony.billing.available) {
            DashboardInfoRow("Баланс телефонии", formatTelephonyMoney(telephony.billing.balance))
            telephony.billing.tariffs.forEach { tariff -> DashboardInfoRow(tariff.name, formatTelephonyMoney(tariff.monthlyTotal)) }
        }
    }
}

@Composable
internal fun DashboardTicketsCard(tickets: DashboardTickets) {
    // The counts in the title are shown even when tickets are unavailable.
    DashboardSectionCard(kicker = "Обращения", title = "Открыто: ${tickets.openCount} · за 6 месяцев: ${tickets.count6m}") {
        if (!tickets.available) {
            Text(tickets.message.ifBlank { "Обращения недоступны." }, color = pinMutedInk, style = MaterialTheme.typography.body2)
            return@DashboardSectionCard
        }
        // trim removes spaces left at the ends by blank parts. For example, a blank type name with
        // subtype "B" and state "C" gives " B · C", which becomes "B · C".
        tickets.openItems.forEach { ticket ->
            DashboardInfoRow("№${ticket.id} · ${formatDate(ticket.date)}", "${ticket.typeName} ${ticket.subtypeName} · ${ticket.stateName}".trim())
        }
    }
}
