/*
 * Signs the user out by first telling the server, unless a mobile refresh is pending, and then
 * resetting the session, input and message states. The server call's result is never checked, so
 * the local reset happens whether or not that call succeeds.
 */
package su.synorix.els.lk

import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser

internal class CabinetRootLogoutCoroutine(
    private val apiClient: CabinetApiClient,
    private val needsMobileRefreshState: androidx.compose.runtime.MutableState<Boolean>,
    private val baseUrlState: androidx.compose.runtime.MutableState<String>,
    private val userState: androidx.compose.runtime.MutableState<CabinetUser?>,
    private val passwordState: androidx.compose.runtime.MutableState<String>,
    private val unlockPinState: androidx.compose.runtime.MutableState<String>,
    private val isUnlockedState: androidx.compose.runtime.MutableState<Boolean>,
    private val isPinSetupPendingState: androidx.compose.runtime.MutableState<Boolean>,
    private val messageState: androidx.compose.runtime.MutableState<String?>,
    private val localAuthMessageState: androidx.compose.runtime.MutableState<String?>,
    private val isSubmittingState: androidx.compose.runtime.MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The server-side logout is skipped while the mobile session still needs a refresh.
        if (!needsMobileRefreshState.value) {
            apiClient.logout(baseUrlState.value)
        }
        // All of this runs after the server call, and the user and PIN flags end up in their
        // signed-out values: no user, locked, no pending PIN setup.
        userState.value = null
        passwordState.value = ""
        unlockPinState.value = ""
        isUnlockedState.value = false
        isPinSetupPendingState.value = false
        // The refresh flag is cleared too, so a later logout in a new session will call the server
        // again.
        needsMobileRefreshState.value = false
        messageState.value = null
        localAuthMessageState.value = null
        isSubmittingState.value = false
    }
}
