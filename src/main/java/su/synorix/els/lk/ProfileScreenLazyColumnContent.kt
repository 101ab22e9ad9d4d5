/*
 * Builds the profile screen's lazy list by adding items in a fixed order: an optional status item,
 * then the header, contacts, password and sessions items. The class holds the screen's shared
 * Compose states, API client, coroutine scope and callbacks, and hands each item only the subset
 * it takes. Several items receive the same MutableState instances for message, messageIsSuccess,
 * isLoading, summary and sessions, so a write made in one item is visible to the others that read
 * that state.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.DashboardSummary
import su.synorix.els.lk.data.ProfileSessionsResult

internal class ProfileScreenLazyColumnContent(
    private val isLoading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val baseUrl: String,
    private val currentDeviceId: String,
    private val summary: MutableState<DashboardSummary?>,
    private val sessions: MutableState<ProfileSessionsResult?>,
    private val messageIsSuccess: MutableState<Boolean>,
    private val currentSummary: DashboardSummary,
    private val phoneInput: MutableState<String>,
    private val emailInput: MutableState<String>,
    private val isPhoneEditing: MutableState<Boolean>,
    private val isEmailEditing: MutableState<Boolean>,
    private val isPhoneBusy: MutableState<Boolean>,
    private val isEmailBusy: MutableState<Boolean>,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val isPasswordBusy: MutableState<Boolean>,
    private val isSubmitting: Boolean,
    private val onLogout: () -> Unit,
    private val isClosingSessions: MutableState<Boolean>,
    private val closingSessionId: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
    /**
     * Adds four items, or five when the status condition holds. For example, if isLoading is false
     * and the message is "  ", isNullOrBlank is true, so the status item is skipped and four items
     * remain.
     */
    override fun invoke(listScope: LazyListScope) {
            // The status item is shown while loading or when there is a message to display
            if (isLoading.value || !message.value.isNullOrBlank()) {
                listScope.item {
                    with(ProfileScreenItemContent(message, apiClient, scope, isLoading, onRefreshSession, onAuthRequired, baseUrl, currentDeviceId, summary, sessions, messageIsSuccess)) { invoke() }
                }
            }

            // The header and contacts items take currentSummary as a plain value fixed at
            // construction. The contacts item also gets the mutable summary state.
            listScope.item {
                with(ProfileScreenHeaderContent(currentSummary)) { invoke() }
            }

            listScope.item {
                ProfileContactsItem(currentSummary, phoneInput, emailInput, isPhoneEditing, isEmailEditing, isPhoneBusy, isEmailBusy, apiClient, scope, message, messageIsSuccess, baseUrl, onAuthRequired, isLoading, onRefreshSession, currentDeviceId, summary, sessions)(this)
            }

            listScope.item {
                ProfilePasswordItem(currentPassword, newPassword, confirmPassword, isPasswordBusy, apiClient, scope, message, baseUrl, onAuthRequired, messageIsSuccess)(this)
            }

            // isSubmitting is a plain Boolean rather than a state, so a change reaches this item
            // only when a new instance of this class is built.
            listScope.item {
                ProfileSessionsItem(isSubmitting, onLogout, sessions, isClosingSessions, closingSessionId, apiClient, scope, isLoading, message, onRefreshSession, onAuthRequired, baseUrl, currentDeviceId, summary, messageIsSuccess)(this)
            }
    }
}
