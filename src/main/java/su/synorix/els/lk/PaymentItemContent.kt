/*
 * Renders the payment form item of a lazy list and turns its create-payment callback into a
 * network request that opens the returned payment page. The amount, message, success flag,
 * creating flag and account live in MutableState holders shared with the caller, and this class
 * reads and writes them through delegated properties. Editing the amount or picking a quick amount
 * clears any shown message. Creating a payment sets the creating flag and launches a coroutine on
 * the given scope. On success it resolves the returned form URL against baseUrl and opens it with
 * an ACTION_VIEW intent, then clears the creating flag once the result is handled.
 */
package su.synorix.els.lk

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient

internal class PaymentItemContent(
    private val paymentReady: Boolean,
    amount: MutableState<String>,
    message: MutableState<String?>,
    messageIsSuccess: MutableState<Boolean>,
    isCreatingPayment: MutableState<Boolean>,
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val baseUrl: String,
    private val normalizedAmount: String,
    private val onAuthRequired: () -> Unit,
    account: MutableState<String>,
    private val context: Context,
) {
    private var amountValue by amount
    private var messageValue by message
    private var messageIsSuccessValue by messageIsSuccess
    private var isCreatingPaymentValue by isCreatingPayment
    /**
     * accountValue is only read in this class, at the moment the request is launched.
     */
    private val accountValue by account

    @Composable
    operator fun invoke(item: LazyItemScope) {
                        // Every recomposition reads the delegated state values, so the card always
                        // shows the current amount, message and flags.
                        PaymentFormCard(
                            amount = amountValue,
                            message = messageValue,
                            messageIsSuccess = messageIsSuccessValue,
                            isCreatingPayment = isCreatingPaymentValue,
                            enabled = paymentReady,
                            onAmountChange = { amountValue = normalizePaymentAmount(it); messageValue = null },
                            onQuickAmountSelected = { amountValue = it; messageValue = null },
                            onCreatePayment = {
                                val client = apiClient
                                if (client == null) {
                                    // With no client, a fixed error text is shown and no request
                                    // starts, so the creating flag is never set.
                                    messageValue = "\u041e\u043f\u043b\u0430\u0442\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u043f\u043e\u0441\u043b\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443."
                                    messageIsSuccessValue = false
                                    // This label returns from the onCreatePayment lambda only, not
                                    // from invoke.
                                    return@PaymentFormCard
                                }

                                isCreatingPaymentValue = true
                                messageValue = null
                                scope.launch {
                                    // The amount sent is the amountValue as last edited, normalized.
                                    when (val result = client.createPayment(baseUrl, accountValue, normalizePaymentAmount(amountValue))) {
                                        is ApiResult.Success -> {
                                            // paymentAbsoluteUrl combines baseUrl with the
                                            // returned form URL, and a blank result counts as no
                                            // link.
                                            val paymentUrl = paymentAbsoluteUrl(
                                                baseUrl,
                                                result.value.formUrl,
                                            )
                                            if (paymentUrl.isNotBlank()) {
                                                messageValue = "\u041f\u043b\u0430\u0442\u0451\u0436 \u0441\u043e\u0437\u0434\u0430\u043d. \u041e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u043c \u0444\u043e\u0440\u043c\u0443 \u043e\u043f\u043b\u0430\u0442\u044b."
                                                messageIsSuccessValue = true
                                                // runCatching stops a failed startActivity, such as
                                                // ActivityNotFoundException when no app can open the
                                                // URL, from escaping the coroutine. It replaces the
                                                // success text with an error message instead.
                                                runCatching {
                                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)))
                                                }.onFailure {
                                                    messageValue = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0444\u043e\u0440\u043c\u0443 \u043e\u043f\u043b\u0430\u0442\u044b."
                                                    messageIsSuccessValue = false
                                                }
                                            } else {
                                                // A successful response without a usable form URL is
                                                // still reported as an error.
                                                messageValue = "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u0432\u0435\u0440\u043d\u0443\u043b \u0441\u0441\u044b\u043b\u043a\u0443 \u043d\u0430 \u0444\u043e\u0440\u043c\u0443 \u043e\u043f\u043b\u0430\u0442\u044b."
                                                messageIsSuccessValue = false
                                            }
                                        }
                                        is ApiResult.Failure -> {
                                            // As in the promised-payment action, a 401 calls
                                            // onAuthRequired without setting a message.
                                            if (result.statusCode == 401) {
                                                onAuthRequired()
                                            } else {
                                                messageValue = result.message
                                                messageIsSuccessValue = false
                                            }
                                        }
                                    }
                                    // This line runs after every handled result, so the form
                                    // leaves its creating state on success, on failure and on a
                                    // 401.
                                    isCreatingPaymentValue = false
                                }
                            },
                        )
    }
}
