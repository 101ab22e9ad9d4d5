/*
 * Builds a lazy-list item that renders the contacts card from the dashboard contract together with
 * the current phone and email state. The card receives plain values read from caller-owned
 * MutableState holders, and its handlers write back into those same holders, so edits show up on
 * the next recomposition. Saving phone or email goes to separate action objects. These receive the
 * API client, scope, base URL, device id, session refresh callback and the shared message, busy,
 * loading, summary and sessions state.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.DashboardSummary
import su.synorix.els.lk.data.ProfileSessionsResult

/**
 * Returns a lambda instead of composing directly, so each state value is read when the item
 * composes rather than when this function is called. Each remember key names the state holder or
 * holders its handler closes over, so passing a different holder produces a new handler instead of
 * a stale one.
 */
internal fun ProfileContactsItem(
    currentSummary: DashboardSummary,
    phoneInput: MutableState<String>,
    emailInput: MutableState<String>,
    isPhoneEditing: MutableState<Boolean>,
    isEmailEditing: MutableState<Boolean>,
    isPhoneBusy: MutableState<Boolean>,
    isEmailBusy: MutableState<Boolean>,
    apiClient: CabinetApiClient?,
    scope: CoroutineScope,
    message: MutableState<String?>,
    messageIsSuccess: MutableState<Boolean>,
    baseUrl: String,
    onAuthRequired: () -> Unit,
    isLoading: MutableState<Boolean>,
    onRefreshSession: suspend () -> Boolean,
    currentDeviceId: String,
    summary: MutableState<DashboardSummary?>,
    sessions: MutableState<ProfileSessionsResult?>
): @Composable LazyItemScope.() -> Unit = {
    ProfileContactsInlineCard(
        contract = currentSummary.contract,
        phoneInput = phoneInput.value,
        emailInput = emailInput.value,
        isPhoneBusy = isPhoneBusy.value,
        isEmailBusy = isEmailBusy.value,
        isPhoneEditing = isPhoneEditing.value,
        isEmailEditing = isEmailEditing.value,
        onPhoneInputChange = remember(phoneInput) { ProfileScreenPhoneInputChange(phoneInput) },
        onEmailInputChange = remember(emailInput) { ProfileScreenEmailInputChange(emailInput) },
        onStartPhoneEdit = remember(phoneInput, isPhoneEditing) { ProfileScreenPhoneEditStart(phoneInput, isPhoneEditing) },
        onStartEmailEdit = remember(isEmailEditing) { ProfileScreenEmailEditStart(isEmailEditing) },
        onSavePhone = ProfilePhoneSaveAction(
            apiClient = apiClient,
            scope = scope,
            phoneInput = phoneInput,
            message = message,
            messageIsSuccess = messageIsSuccess,
            isPhoneBusy = isPhoneBusy,
            baseUrl = baseUrl,
            onAuthRequired = onAuthRequired,
            isPhoneEditing = isPhoneEditing,
            isLoading = isLoading,
            onRefreshSession = onRefreshSession,
            currentDeviceId = currentDeviceId,
            summary = summary,
            sessions = sessions
        ),
        onSaveEmail = ProfileEmailSaveAction(
            apiClient = apiClient,
            scope = scope,
            emailInput = emailInput,
            message = message,
            messageIsSuccess = messageIsSuccess,
            isEmailBusy = isEmailBusy,
            baseUrl = baseUrl,
            onAuthRequired = onAuthRequired,
            isEmailEditing = isEmailEditing,
            isLoading = isLoading,
            onRefreshSession = onRefreshSession,
            currentDeviceId = currentDeviceId,
            summary = summary,
            sessions = sessions
        )
    )
}
