/*
 * Asks the server to activate a promised payment and writes the outcome into the caller's Compose
 * state. A 401 leads to one session refresh and, if that refresh succeeds, a single retry. If the
 * result is still 401, the busy flag is cleared and onAuthRequired is called, with the message
 * left untouched.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient

internal suspend fun submitPromisedPayment(
    client: CabinetApiClient,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    onActivated: () -> Unit,
    isPromisedBusy: MutableState<Boolean>,
    promisedMessage: MutableState<String>,
    promisedSuccess: MutableState<Boolean>,
) {
    var r = client.activatePromisedPayment(baseUrl)
    if (r is ApiResult.Failure && r.statusCode == 401) {
        if (onRefreshSession()) {
            r = client.activatePromisedPayment(baseUrl)
        }
    }
    // This is checked again after the retry, so a failed refresh or a second 401 both end here.
    if (r is ApiResult.Failure && r.statusCode == 401) {
        isPromisedBusy.value = false
        onAuthRequired()
        return
    }
    when (r) {
        is ApiResult.Success -> {
            // A blank server message is replaced by the default success text.
            promisedMessage.value = r.value.message.ifBlank { "Доверительный платёж подключён." }
            promisedSuccess.value = true
            onActivated()
        }

        is ApiResult.Failure -> {
            promisedMessage.value = r.message
            promisedSuccess.value = false
        }
    }
    // Reached after success or any non-401 failure, so the busy flag resets in both cases.
    isPromisedBusy.value = false
}
