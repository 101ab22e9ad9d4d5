/*
 * Submits a chosen tariff change from a click. TariffChangeSubmitAction only forwards its captured
 * state and callbacks to submitChange. submitChange reads the selected option, sets the submitting
 * flag and launches a coroutine on the given scope. On a 401 the request is retried once, only if
 * a session refresh succeeds. A lasting 401 clears the flag and calls onAuthRequired. Success
 * stores the server message or a default, clears the selection and options, and calls onChanged.
 * Any other failure stores the error text.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.DashboardTariff
import su.synorix.els.lk.data.TariffChangeOption
import su.synorix.els.lk.data.TariffChangeOptions

internal class TariffChangeSubmitAction(
    private val apiClient: CabinetApiClient,
    private val tariff: DashboardTariff,
    private val scope: CoroutineScope,
    private val selected: MutableState<TariffChangeOption?>,
    private val options: MutableState<TariffChangeOptions?>,
    private val message: MutableState<String>,
    private val messageIsSuccess: MutableState<Boolean>,
    private val isSubmitting: MutableState<Boolean>,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val onChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        submitChange(
            apiClient = apiClient,
            tariff = tariff,
            scope = scope,
            selected = selected,
            options = options,
            message = message,
            messageIsSuccess = messageIsSuccess,
            isSubmitting = isSubmitting,
            baseUrl = baseUrl,
            onRefreshSession = onRefreshSession,
            onAuthRequired = onAuthRequired,
            onChanged = onChanged,
        )
    }
}

private fun submitChange(
    apiClient: CabinetApiClient,
    tariff: DashboardTariff,
    scope: CoroutineScope,
    selected: MutableState<TariffChangeOption?>,
    options: MutableState<TariffChangeOptions?>,
    message: MutableState<String>,
    messageIsSuccess: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    onChanged: () -> Unit,
) {
    // With nothing selected the click is ignored, and isSubmitting stays unchanged.
    val option = selected.value ?: return
    // Set before launching so the label switches at once; the coroutine clears it when it
    // finishes.
    isSubmitting.value = true
    scope.launch {
        var result = apiClient.changeTariff(baseUrl, tariff.tariffLinkId, option.tariffId)
        // Short-circuit evaluation means onRefreshSession runs only when the first result is a
        // 401.
        if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
            result = apiClient.changeTariff(baseUrl, tariff.tariffLinkId, option.tariffId)
        }
        if (result is ApiResult.Failure && result.statusCode == 401) {
            isSubmitting.value = false
            onAuthRequired()
            return@launch
        }
        when (result) {
            is ApiResult.Success -> {
                message.value = result.value.message.ifBlank { "Заявка на смену тарифа отправлена." }
                messageIsSuccess.value = true
                // The options are dropped so the dialog shows only the result.
                selected.value = null
                options.value = null
                onChanged()
            }
            is ApiResult.Failure -> {
                message.value = result.message
                messageIsSuccess.value = false
            }
        }
        // Reached after success or any non-401 failure, so the confirm button resets either way.
        isSubmitting.value = false
    }
}
