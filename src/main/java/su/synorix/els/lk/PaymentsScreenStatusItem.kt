package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.DashboardSummary

@Composable
internal fun LazyItemScope.PaymentsScreenStatusItem(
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
    // This strip is always shown as loading with no message. Retry reruns loadPaymentSummary with
    // the same shared states, so a retry updates the loading flag, message and summary the screen
    // already reads.
    DashboardStatusStrip(isLoading = true, message = null, onRetry = {
        loadPaymentSummary(
            apiClient = apiClient, scope = scope, isLoading = isLoading, message = message,
            baseUrl = baseUrl, onRefreshSession = onRefreshSession, onAuthRequired = onAuthRequired,
            summary = summary, account = account, amount = amount, messageIsSuccess = messageIsSuccess,
        )
    })
}
