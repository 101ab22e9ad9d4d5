/*
 * Builds the items of the payments screen's lazy list as a function object that is applied to a
 * LazyListScope. The items are added in a fixed order: a status item only while loading, then the
 * summary, the payment form, the promised payment card and the recent payments. The class shares
 * MutableState holders with the screen, so items read and write the same message, success flag,
 * busy flags and summary. It also captures plain values (currentSummary, paymentReady,
 * normalizedAmount, promisedEnabled), which reflect the moment of construction. A promised payment
 * click launches its request on the given scope and reports back through callbacks.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyListScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.DashboardSummary

internal class PaymentsScreenLazyContent(
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val apiClient: CabinetApiClient?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val message: androidx.compose.runtime.MutableState<String?>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val summary: androidx.compose.runtime.MutableState<DashboardSummary?>,
    private val account: androidx.compose.runtime.MutableState<String>,
    private val amount: androidx.compose.runtime.MutableState<String>,
    private val messageIsSuccess: androidx.compose.runtime.MutableState<Boolean>,
    private val currentSummary: DashboardSummary,
    private val paymentReady: Boolean,
    private val isCreatingPayment: androidx.compose.runtime.MutableState<Boolean>,
    private val normalizedAmount: String,
    private val context: android.content.Context,
    private val eligibility: su.synorix.els.lk.data.DashboardPromisedPaymentEligibility,
    private val promisedEnabled: Boolean,
    private val isPromisedBusy: androidx.compose.runtime.MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // While isLoading is true the list has one more item, so anything that relies on item
        // positions shifts by one.
        if (isLoading.value) {
            lazyListScope.item { PaymentsScreenStatusItem(apiClient, scope, isLoading, message, baseUrl, onRefreshSession, onAuthRequired, summary, account, amount, messageIsSuccess) }
        }

        // This is the captured currentSummary snapshot, not summary.value, so a new summary
        // appears only once a new instance is built.
        lazyListScope.item { PaymentsScreenSummaryItem(currentSummary) }

        // PaymentItemContent returns a function, which is applied to this item's scope.
        lazyListScope.item { PaymentItemContent(paymentReady, amount, message, messageIsSuccess, isCreatingPayment, apiClient, scope, baseUrl, normalizedAmount, onAuthRequired, account, context)(this) }
        lazyListScope.item {
            PromisedPaymentCard(
                eligibility = eligibility,
                enabled = promisedEnabled,
                isBusy = isPromisedBusy.value,
                onClick = {
                    val client = apiClient
                    if (client == null) {
                        // With no client, no request is made, and the message is shown as a
                        // failure. Because the return happens before the busy flag is set, the
                        // card never becomes stuck as busy.
                        message.value = "Доверительный платёж доступен после подключения к серверу."
                        messageIsSuccess.value = false
                        // This returns from the onClick lambda only, not from invoke.
                        return@PromisedPaymentCard
                    }
                    isPromisedBusy.value = true
                    message.value = null
                    scope.launch {
                        // The busy flag is set and the old message cleared before the launch, so
                        // the card shows its busy state for the whole request. After that, the
                        // loader owns both values through onLoadingChanged and onMessageChanged.
                        loadPromisedPaymentWithRetry(
                            client = client,
                            baseUrl = baseUrl,
                            scope = scope,
                            onRefreshSession = onRefreshSession,
                            onAuthRequired = onAuthRequired,
                            loadSummary = { summary.value = it },
                            onMessageChanged = {
                                message.value = it?.first
                                messageIsSuccess.value = it?.second == true
                            },
                            onLoadingChanged = { isPromisedBusy.value = it },
                        )
                    }
                },
            )
        }
        lazyListScope.item {
            // This reads the same construction-time snapshot as the summary item.
            LastPaymentsCompactCard(payments = currentSummary.finance.lastPayments)
        }

    }
}
