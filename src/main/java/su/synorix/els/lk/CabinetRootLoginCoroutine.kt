/*
 * Runs one login attempt and writes the outcome into Compose states shared with the screen instead
 * of returning it. The trimmed login and the password go to the API first. A blocked account is
 * handed to closeConvergentMtsAccess and the attempt stops there. Otherwise this device is
 * registered and the session and input states are filled in. Whether the user lands unlocked or in
 * PIN setup depends on whether a local PIN already exists for that user.
 */
package su.synorix.els.lk

import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.LocalAuthStore
import su.synorix.els.lk.data.MobileTokenStore

internal class CabinetRootLoginCoroutine(
    private val apiClient: CabinetApiClient,
    private val mobileTokenStore: MobileTokenStore,
    private val localAuthStore: LocalAuthStore,
    private val baseUrlState: androidx.compose.runtime.MutableState<String>,
    private val loginState: androidx.compose.runtime.MutableState<String>,
    private val passwordState: androidx.compose.runtime.MutableState<String>,
    private val userState: androidx.compose.runtime.MutableState<CabinetUser?>,
    private val showPasswordRecoveryState: androidx.compose.runtime.MutableState<Boolean>,
    private val setupPinState: androidx.compose.runtime.MutableState<String>,
    private val setupPinConfirmState: androidx.compose.runtime.MutableState<String>,
    private val unlockPinState: androidx.compose.runtime.MutableState<String>,
    private val isUnlockedState: androidx.compose.runtime.MutableState<Boolean>,
    private val isPinSetupPendingState: androidx.compose.runtime.MutableState<Boolean>,
    private val needsMobileRefreshState: androidx.compose.runtime.MutableState<Boolean>,
    private val messageState: androidx.compose.runtime.MutableState<String?>,
    private val localAuthMessageState: androidx.compose.runtime.MutableState<String?>,
    private val isCheckingSessionState: androidx.compose.runtime.MutableState<Boolean>,
    private val isSubmittingState: androidx.compose.runtime.MutableState<Boolean>,
    private val showNetworkDialogState: androidx.compose.runtime.MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val baseUrl = baseUrlState.value
        // Only the login is trimmed; the password is sent exactly as typed.
        val result = apiClient.login(baseUrl, loginState.value.trim(), passwordState.value)
        when (result) {
        is ApiResult.Success -> {
            // Blocked accounts are signed out instead of completing the login.
            if (result.value.accessBlocked) {
                closeConvergentMtsAccess(
                    apiClient = apiClient,
                    mobileTokenStore = mobileTokenStore,
                    userState = userState,
                    passwordState = passwordState,
                    showPasswordRecoveryState = showPasswordRecoveryState,
                    setupPinState = setupPinState,
                    setupPinConfirmState = setupPinConfirmState,
                    unlockPinState = unlockPinState,
                    isUnlockedState = isUnlockedState,
                    isPinSetupPendingState = isPinSetupPendingState,
                    needsMobileRefreshState = needsMobileRefreshState,
                    messageState = messageState,
                    localAuthMessageState = localAuthMessageState,
                    isCheckingSessionState = isCheckingSessionState,
                    isSubmittingState = isSubmittingState,
                    message = result.value.message,
                )
                // Returning here skips device registration, the session state updates and the
                // isSubmittingState reset at the end. isSubmittingState was passed to
                // closeConvergentMtsAccess above instead.
                return
            }

            // With no user in the response, a placeholder with id 0 is built from the trimmed
            // login, so a login of " user1 " gives CabinetUser(0, "user1").
            val user = result.value.user ?: CabinetUser(0, loginState.value.trim())
            // Registration and the saved session use the client's saved base URL rather than the
            // value typed into baseUrlState.
            val normalizedBaseUrl = apiClient.savedBaseUrl()
            val deviceId = mobileTokenStore.deviceId()
            val deviceName = mobileTokenStore.deviceName()
            when (val registerResult = apiClient.registerMobileDevice(normalizedBaseUrl, deviceId, deviceName)) {
                is ApiResult.Success -> {
                    mobileTokenStore.saveSession(normalizedBaseUrl, user, registerResult.value)
                    localAuthMessageState.value = null
                }
                is ApiResult.Failure -> {
                    // A network failure opens the network dialog with no inline message; any other
                    // failure shows the server's message as a local-auth message.
                    if (registerResult.isNetworkError) {
                        showNetworkDialogState.value = true
                        localAuthMessageState.value = null
                    } else {
                        localAuthMessageState.value = registerResult.message
                    }
                }
            }
            // These updates run whether registration succeeded or failed, so after a failed
            // registration the user is still signed in, only without a saved mobile session.
            baseUrlState.value = normalizedBaseUrl
            userState.value = user
            // The typed password and all PIN inputs are cleared so nothing entered carries over
            // into the next screen.
            passwordState.value = ""
            setupPinState.value = ""
            setupPinConfirmState.value = ""
            unlockPinState.value = ""
            // With no stored PIN for this user, PIN setup becomes pending and the screen stays
            // locked; with one, setup is skipped and the screen unlocks at once.
            isPinSetupPendingState.value = !localAuthStore.hasPinFor(user)
            isUnlockedState.value = localAuthStore.hasPinFor(user)
            messageState.value = null
            needsMobileRefreshState.value = false
        }
        is ApiResult.Failure -> {
            // A failed login leaves all session state untouched and only reports the error, either
            // through the network dialog or as a message.
            if (result.isNetworkError) {
                showNetworkDialogState.value = true
                messageState.value = null
            } else {
                messageState.value = result.message
            }
        }
        }
        // Clears the submitting flag for the success and failure paths alike, so the login
        // controls become usable again.
        isSubmittingState.value = false
    }
}
