/*
 * Shows the pay screen: a summary card, a top-up form, the promised-payment card and recent
 * payments, all drawn from one DashboardSummary. PaymentsScreen owns every state holder and passes
 * the MutableState objects to loadPaymentSummary and to PaymentsScreenLazyContent, so a load
 * writes straight into what the list reads. The first load runs from a LaunchedEffect, and the
 * same reload lambda is the error view's retry. loadPromisedPaymentWithRetry turns the state
 * holders that submitPromisedPayment writes into plain callbacks, and fetches a fresh summary when
 * its success callback runs. The card composables in this file take plain values and callbacks and
 * keep no state of their own.
 */
package su.synorix.els.lk

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.DashboardPayment
import su.synorix.els.lk.data.DashboardPromisedPaymentEligibility
import su.synorix.els.lk.data.DashboardSummary

@Composable
fun PaymentsScreen(
    client: CabinetApiClient?,
    baseUrl: String,
    user: CabinetUser,
    onRefreshSession: suspend () -> Boolean = { false },
    onAuthRequired: () -> Unit = PaymentsScreenNoOp,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // account and amount go through rememberSaveable, so a typed amount survives recreation of the
    // activity. The summary and flags below use remember and start over; the reload then sets
    // account from the contract again and keeps a non-blank amount.
    val account = rememberSaveable(init = PaymentsScreenAccountState)
    val amount = rememberSaveable(init = PaymentsScreenAmountState)
    // With no client the screen shows sample data and makes no request.
    val summary = remember { mutableStateOf(if (client == null) sampleDashboardSummary(user) else null) }
    // With a client this starts as true, so the first frame shows the loader rather than the error
    // view before the effect has launched the request.
    val isLoading = remember { mutableStateOf(client != null) }
    val message = remember { mutableStateOf<String?>(null) }
    val messageIsSuccess = remember { mutableStateOf(false) }
    val isCreatingPayment = remember { mutableStateOf(false) }
    val isPromisedBusy = remember { mutableStateOf(false) }
    // One lambda captures all the state holders, so the first load and the error view's retry run
    // the same load.
    val reload = { loadPaymentSummary(client, scope, isLoading, message, baseUrl, onRefreshSession, onAuthRequired, summary, account, amount, messageIsSuccess) }

    // Keyed on client and baseUrl, so changing either reruns the load; with a null client the call
    // returns at once and the sample summary stays.
    LaunchedEffect(client, baseUrl) { reload() }

    val currentSummary = summary.value
    // Until a summary arrives the screen is either the loader or the error view; once one exists,
    // later reloads keep the list on screen. A 401 that ends in onAuthRequired writes no message,
    // so the error view then shows its default text.
    if (currentSummary == null) {
        if (isLoading.value) DashboardLoadingScreen("Загружаем данные для оплаты") else DashboardErrorScreen(message.value ?: "Не удалось загрузить данные для оплаты.", reload)
        return
    }
    val normalizedAmount = normalizePaymentAmount(amount.value)
    // An empty or zero amount, or a payment already being created, keeps the pay button disabled.
    val paymentReady = account.value.isNotBlank() && (normalizedAmount.toDoubleOrNull() ?: 0.0) > 0.0 && !isCreatingPayment.value
    val eligibility = currentSummary.promisedPaymentEligibility
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = PaymentsScreenLazyContent(
            isLoading, client, scope, message, baseUrl, onRefreshSession, onAuthRequired, summary, account, amount,
            messageIsSuccess, currentSummary, paymentReady, isCreatingPayment, normalizedAmount, context, eligibility,
            eligibility.eligible && !isPromisedBusy.value, isPromisedBusy,
        ),
    )
}

/**
 * Loads the dashboard summary the pay screen shows: the account goes to account and a recommended
 * payment fills amount while it is empty. A 401 is retried once after a successful session refresh.
 * The message is written only on failure, so a success text shown before the reload stays.
 */
internal fun loadPaymentSummary(
    apiClient: CabinetApiClient?,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    message: MutableState<String?>,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    summary: MutableState<DashboardSummary?>,
    account: MutableState<String>,
    amount: MutableState<String>,
    messageIsSuccess: MutableState<Boolean>,
) {
    // Without a client nothing runs and isLoading is left untouched, which keeps the sample mode
    // off the loader.
    val client = apiClient ?: return
    isLoading.value = true
    scope.launch {
        var result = client.dashboardSummary(baseUrl)
        // Only a 401 leads to the retry, and only when onRefreshSession returns true; a second 401
        // goes on to the failure branch below.
        if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
            result = client.dashboardSummary(baseUrl)
        }
        when (result) {
            is ApiResult.Success -> {
                summary.value = result.value
                // account is overwritten on every successful load, while amount is filled only
                // when blank, so a sum the user typed survives a reload.
                account.value = result.value.contract.accountId.toString()
                val recommended = result.value.finance.recommendedPayment
                // ceil rounds the recommendation up to a whole number: 1234.10 is stored as
                // "1235". A recommendation of 0 or less leaves the field empty.
                if (amount.value.isBlank() && recommended > 0) amount.value = ceil(recommended).toLong().toString()
            }
            is ApiResult.Failure -> if (result.statusCode == 401) {
                // On a 401 the summary and message stay as they were, and the caller's
                // onAuthRequired decides what follows.
                onAuthRequired()
            } else {
                message.value = result.message
                messageIsSuccess.value = false
            }
        }
        // Cleared after either branch, so the loader ends on success and on failure alike.
        isLoading.value = false
    }
}

/**
 * Activates the promised payment from the pay screen through the dashboard's submitPromisedPayment
 * (one retry after a successful session refresh) and hands its result on to the callbacks; a
 * success reloads the summary through [loadSummary] in [scope].
 */
internal suspend fun loadPromisedPaymentWithRetry(
    client: CabinetApiClient,
    baseUrl: String,
    scope: CoroutineScope,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    loadSummary: (DashboardSummary) -> Unit,
    onMessageChanged: (Pair<String, Boolean>?) -> Unit,
    onLoadingChanged: (Boolean) -> Unit,
) {
    // Fresh holders give submitPromisedPayment the state it writes to. isBusy starts as true, and
    // its value after the call is what onLoadingChanged receives.
    val isBusy = mutableStateOf(true)
    val text = mutableStateOf("")
    val isSuccess = mutableStateOf(false)
    submitPromisedPayment(client, baseUrl, onRefreshSession, onAuthRequired, {
        // The follow-up fetch runs in scope without being awaited. Only a Success reaches
        // loadSummary; a failed fetch leaves the shown summary as it is.
        scope.launch { (client.dashboardSummary(baseUrl) as? ApiResult.Success)?.let { loadSummary(it.value) } }
    }, isBusy, text, isSuccess)
    // An uncured 401 sets no text; the earlier message, already cleared by the caller, stays so.
    if (text.value.isNotEmpty()) onMessageChanged(text.value to isSuccess.value)
    // This runs once submitPromisedPayment has returned, so it reports the flag as that call left
    // it; the flag is still true if the call never cleared it.
    onLoadingChanged(isBusy.value)
}

@Composable
internal fun PaymentSummaryCard(summary: DashboardSummary) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(pinGreen),
    ) {
        // matchParentSize lets the canvas fill the box without adding to its measured size, so the
        // card is as tall as the text column. Drawn first, the canvas sits behind the text.
        Canvas(modifier = Modifier.matchParentSize(), onDraw = PaymentHeroBackgroundCanvas)
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Лицевой счёт ${summary.contract.accountId} · договор ${summary.contract.contractNumber}", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            // A blank display name falls back to the login.
            Text(summary.contract.displayName.ifBlank { summary.contract.login }, color = Color.White, fontWeight = FontWeight.Bold)
            Text("Баланс: ${formatMoney(summary.contract.balance)}", color = Color.White)
            Text("Рекомендуем внести: ${formatMoney(summary.finance.recommendedPayment)}", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun PaymentFormCard(
    amount: String,
    message: String?,
    messageIsSuccess: Boolean,
    isCreatingPayment: Boolean,
    enabled: Boolean,
    onAmountChange: (String) -> Unit,
    onQuickAmountSelected: (String) -> Unit,
    onCreatePayment: () -> Unit,
) {
    DashboardSectionCard("Оплата", "Пополнить счёт") {
        OutlinedTextField(
            value = amount,
            onValueChange = onAmountChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isCreatingPayment,
            label = { Text("Сумма, ₽") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = dashboardTextFieldColors(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A quick button shows as selected only when the field text equals its value exactly,
            // so "500.00" or " 500" selects none of them.
            listOf("500", "1000", "2000").forEach { quick ->
                FilterOptionButton(
                    label = "$quick ₽",
                    selected = amount == quick,
                    modifier = Modifier.weight(1f),
                    enabled = !isCreatingPayment,
                    onClick = { onQuickAmountSelected(quick) },
                )
            }
        }
        // A null or blank message hides the line entirely.
        if (!message.isNullOrBlank()) PaymentMessage(message, messageIsSuccess)
        // The button's enabled state comes from the caller, while the field and the quick buttons
        // lock only on isCreatingPayment.
        Button(
            onClick = onCreatePayment,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            colors = profileButtonColors(),
        ) { PaymentFormCardButtonLabel(isCreatingPayment)(this) }
    }
}

@Composable
internal fun PromisedPaymentCard(
    eligibility: DashboardPromisedPaymentEligibility,
    enabled: Boolean,
    isBusy: Boolean,
    onClick: () -> Unit,
) {
    DashboardSectionCard("Доверительный платёж", "Оплатить позже") {
        // An eligible contract sees the offered amount; otherwise the reason text from eligibility
        // is shown as it is.
        Text(
            if (eligibility.eligible) "Доступно подключение на ${formatMoney(eligibility.amount)}." else eligibility.reason,
            color = pinMutedInk,
            style = MaterialTheme.typography.body2,
        )
        // enabled is a separate parameter from eligibility, so the caller decides when an
        // ineligible or busy state turns the button off.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            colors = profileButtonColors(),
            content = PromisedPaymentCardButtonLabel(isBusy),
        )
    }
}

@Composable
internal fun LastPaymentsCompactCard(payments: List<DashboardPayment>) {
    DashboardSectionCard("Платежи", "Последние платежи") {
        // The placeholder covers only the empty list. forEach then draws no rows, so the card
        // never shows the placeholder and payments together.
        if (payments.isEmpty()) {
            Text("Платежей пока нет.", color = pinMutedInk, style = MaterialTheme.typography.body2)
        }
        payments.forEach { payment ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(formatDate(payment.date), color = pinInk, fontWeight = FontWeight.SemiBold)
                    Text(payment.methodName, color = pinMutedInk, style = MaterialTheme.typography.caption)
                }
                // The amount sits at the row's end because the column to its left takes all the
                // remaining width through weight(1f).
                Text(formatMoney(payment.amount), color = pinGreen, fontWeight = FontWeight.Bold)
            }
        }
    }
}
