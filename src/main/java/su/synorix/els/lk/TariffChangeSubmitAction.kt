package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.DashboardTariff
import su.synorix.els.lk.data.TariffChangeOption
import su.synorix.els.lk.data.TariffChangeOptions

/**
 * Bundles everything submitChange needs so the submit can be passed around as a plain () -> Unit
 * callback.
 */
private class TariffChangeSubmitAction(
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
    /**
     * Each invoke calls submitChange again with the same captured states and scope; this class
     * keeps no state of its own.
     */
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
