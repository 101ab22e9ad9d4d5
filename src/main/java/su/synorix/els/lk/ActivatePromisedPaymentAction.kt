/*
 * Activates a promised payment through the cabinet client and shows the outcome in shared Compose
 * state. The constructor takes the client, the base URL, the message holders and every state
 * holder that loadPaymentSummary needs, so invoke takes no arguments and can reload the summary
 * after a success. A failure with status 401 is passed to onAuthRequired instead of showing a
 * message, and any other failure shows the server's message. The busy flag is reset once the
 * result has been handled.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.DashboardSummary

/**
 * Two clients are held: client performs the activation, while apiClient, which may be null, is
 * only passed on to loadPaymentSummary.
 */
internal class ActivatePromisedPaymentAction(
    private val client: CabinetApiClient,
    private val baseUrl: String,
    private val onAuthRequired: () -> Unit,
    private val message: MutableState<String?>,
    private val messageIsSuccess: MutableState<Boolean>,
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val onRefreshSession: suspend () -> Boolean,
    private val summary: MutableState<DashboardSummary?>,
    private val account: MutableState<String>,
    private val amount: MutableState<String>,
    isPromisedBusy: MutableState<Boolean>,
) {
    /**
     * These delegated properties read and write the MutableState holders directly, so any
     * composable observing the same holders sees the new values.
     */
    private var messageValue by message
    private var messageIsSuccessValue by messageIsSuccess
    private var isPromisedBusyValue by isPromisedBusy

    suspend operator fun invoke() {
                                    val result = client.activatePromisedPayment(baseUrl)
                                    when (result) {
                                        is ApiResult.Success -> {
                                            // A blank server message falls back to a fixed default
                                            // text, so a success never leaves the message empty.
                                            messageValue =
                                                result.value.message.ifBlank { "\u0414\u043e\u0432\u0435\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u043f\u043b\u0430\u0442\u0451\u0436 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0451\u043d." }
                                            messageIsSuccessValue = true
                                            // The summary reload starts only after a success and
                                            // after the success message is set, and it gets the
                                            // same message and messageIsSuccess holders.
                                            loadPaymentSummary(
                                                apiClient = apiClient,
                                                scope = scope,
                                                isLoading = isLoading,
                                                message = message,
                                                baseUrl = baseUrl,
                                                onRefreshSession = onRefreshSession,
                                                onAuthRequired = onAuthRequired,
                                                summary = summary,
                                                account = account,
                                                amount = amount,
                                                messageIsSuccess = messageIsSuccess,
                                            )
                                        }
                                        is ApiResult.Failure -> {
                                            // A 401 goes to onAuthRequired and leaves the current
                                            // message unchanged.
                                            if (result.statusCode == 401) {
                                                onAuthRequired()
                                            } else {
                                                messageValue = result.message
                                                messageIsSuccessValue = false
                                            }
                                        }
                                    }
                                    // This line runs after both branches, so the busy flag is
                                    // reset whether activation succeeded, failed or needed
                                    // re-authentication.
                                    isPromisedBusyValue = false
    }
}
