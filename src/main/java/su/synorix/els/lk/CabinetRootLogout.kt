/*
 * Takes the screen's state holders by reference and, after the store wipes and server calls,
 * writes defaults back into each of them except baseUrl, so the Compose UI falls back to its
 * signed-out state.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.LocalAuthStore
import su.synorix.els.lk.data.MobileTokenStore

// Revokes the stored mobile device session, clears local credentials and resets the screen state.
internal suspend fun cabinetRootLogout(
    mobileTokenStore: MobileTokenStore,
    localAuthStore: LocalAuthStore,
    apiClient: CabinetApiClient,
    baseUrl: MutableState<String>,
    user: MutableState<CabinetUser?>,
    password: MutableState<String>,
    unlockPin: MutableState<String>,
    isUnlocked: MutableState<Boolean>,
    isPinSetupPending: MutableState<Boolean>,
    needsMobileRefresh: MutableState<Boolean>,
    message: MutableState<String?>,
    localAuthMessage: MutableState<String?>,
    isSubmitting: MutableState<Boolean>,
) {
    // The revoke needs deviceId and refreshToken from the stored session, so it must run before
    // clearSession; with no stored session for this URL, it is skipped.
    mobileTokenStore.session(baseUrl.value)?.let { session ->
        apiClient.revokeMobileDevice(session.baseUrl, session.deviceId, session.refreshToken)
    }
    mobileTokenStore.clearSession()
    localAuthStore.clearPin()
    apiClient.logout(baseUrl.value)
    // baseUrl is not reset, so the server address keeps its value after sign-out.
    user.value = null
    password.value = ""
    unlockPin.value = ""
    isUnlocked.value = false
    isPinSetupPending.value = false
    needsMobileRefresh.value = false
    message.value = null
    localAuthMessage.value = null
    isSubmitting.value = false
}
