package su.synorix.els.lk

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.LocalAuthStore
import su.synorix.els.lk.data.MobileTokenStore

// Root composable: checks the saved session, then shows the login, PIN setup,
// unlock or main app screen and wires their state and actions.
@Composable
fun CabinetRoot(
    apiClient: CabinetApiClient,
    localAuthStore: LocalAuthStore,
    mobileTokenStore: MobileTokenStore,
    pushNavigationTarget: PushNavigationTarget? = null,
    onPushNavigationTargetConsumed: () -> Unit = {},
    onBiometricUnlock: (
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) -> Unit
) {
    // Null when the context is not an Activity; the exit dialog then only closes and the app stays
    // in front.
    val activity = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    // The MutableState holders are kept besides the delegated vars so the helper functions below
    // can read and write the same state that this screen renders.
    val baseUrlState = rememberSaveable { mutableStateOf(apiClient.savedBaseUrl()) }
    var baseUrl by baseUrlState
    var login by rememberSaveable { mutableStateOf("") }
    val passwordState = rememberSaveable { mutableStateOf("") }
    var password by passwordState
    val setupPinState = rememberSaveable { mutableStateOf("") }
    var setupPin by setupPinState
    val setupPinConfirmState = rememberSaveable { mutableStateOf("") }
    var setupPinConfirm by setupPinConfirmState
    val unlockPinState = rememberSaveable { mutableStateOf("") }
    var unlockPin by unlockPinState
    // The session, lock and message state below uses remember, not rememberSaveable, so it starts
    // over when the composition is rebuilt and the session check in LaunchedEffect runs again.
    val userState = remember { mutableStateOf<CabinetUser?>(null) }
    var user by userState
    val isUnlockedState = remember { mutableStateOf(false) }
    var isUnlocked by isUnlockedState
    val isPinSetupPendingState = remember { mutableStateOf(false) }
    var isPinSetupPending by isPinSetupPendingState
    val needsMobileRefreshState = remember { mutableStateOf(false) }
    var needsMobileRefresh by needsMobileRefreshState
    val isCheckingSessionState = remember { mutableStateOf(true) }
    var isCheckingSession by isCheckingSessionState
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val localAuthMessageState = remember { mutableStateOf<String?>(null) }
    var localAuthMessage by localAuthMessageState
    var showExitDialog by remember { mutableStateOf(false) }
    val showPasswordRecoveryState = rememberSaveable { mutableStateOf(false) }
    var showPasswordRecovery by showPasswordRecoveryState
    val showNetworkDialogState = remember { mutableStateOf(false) }
    var showNetworkDialog by showNetworkDialogState

    // Runs once when this composable enters the composition; isCheckingSession keeps the loading
    // screen up until it ends.
    LaunchedEffect(Unit) {
        when (val session = apiClient.status(baseUrl)) {
            is ApiResult.Success -> {
                if (session.value.accessBlocked) {
                    closeConvergentMtsAccess(
                        apiClient,
                        mobileTokenStore,
                        userState,
                        passwordState,
                        showPasswordRecoveryState,
                        setupPinState,
                        setupPinConfirmState,
                        unlockPinState,
                        isUnlockedState,
                        isPinSetupPendingState,
                        needsMobileRefreshState,
                        messageState,
                        localAuthMessageState,
                        isCheckingSessionState,
                        isSubmittingState,
                        session.value.message
                    )
                    // This early return skips the isCheckingSession reset below;
                    // isCheckingSessionState is handed to closeConvergentMtsAccess instead.
                    return@LaunchedEffect
                }
                // A user object is accepted only when the server also reports the session as
                // authenticated.
                val serverUser = session.value.user.takeIf { session.value.authenticated }
                if (serverUser != null) {
                    val hasLocalPin = localAuthStore.hasPinFor(serverUser)
                    user = serverUser
                    // Without a local PIN the user gets straight in and is offered PIN setup; with
                    // one, the unlock screen is shown first.
                    isUnlocked = !hasLocalPin
                    isPinSetupPending = !hasLocalPin
                    needsMobileRefresh = false
                } else {
                    // With no server session, fall back to the user cached by the mobile token
                    // store and always require a local unlock.
                    val cachedUser = mobileTokenStore.savedUser(baseUrl)
                    user = cachedUser
                    isUnlocked = false
                    isPinSetupPending = false
                    // The mobile session needs refreshing only when a local PIN exists for the
                    // cached user; this flag is later handed to completeLocalUnlock.
                    needsMobileRefresh = cachedUser != null && localAuthStore.hasPinFor(cachedUser)
                }
                message = null
            }

            is ApiResult.Failure -> {
                val cachedUser = mobileTokenStore.savedUser(baseUrl)
                user = cachedUser
                isUnlocked = false
                isPinSetupPending = false
                needsMobileRefresh = cachedUser != null && localAuthStore.hasPinFor(cachedUser)
                // Network errors are shown as a dialog, not as text on the login or unlock screen.
                if (session.isNetworkError()) {
                    showNetworkDialog = true
                }
                // A non-network error goes to the login screen when no user is cached, and to the
                // unlock screen through localAuthMessage otherwise.
                message = if (cachedUser == null && !session.isNetworkError()) session.message else null
                localAuthMessage = if (cachedUser != null && !session.isNetworkError()) session.message else null
            }
        }
        isCheckingSession = false
    }

    // Returning here also skips BackHandler, so Back is not intercepted while the session is being
    // checked.
    if (isCheckingSession) {
        SessionLoadingScreen()
        return
    }

    // Back never pops this screen; it asks for confirmation, and moveTaskToBack then sends the
    // task to the background without finishing it.
    BackHandler {
        showExitDialog = true
    }

    if (showExitDialog) {
        ExitAppDialog(
            onConfirm = {
                showExitDialog = false
                activity?.moveTaskToBack(true)
            },
            onDismiss = { showExitDialog = false }
        )
    }

    if (showNetworkDialog) {
        NetworkUnavailableDialog(onDismiss = { showNetworkDialog = false })
    }

    // A local copy, because the delegated user property cannot be smart-cast to non-null.
    val currentUser = user
    if (currentUser == null) {
        if (showPasswordRecovery) {
            PasswordRecoveryScreen(
                baseUrl = baseUrl,
                apiClient = apiClient,
                onBack = {
                    showPasswordRecovery = false
                    message = null
                },
                onSuccess = {
                    showPasswordRecovery = false
                    password = ""
                    message = it
                }
            )
        } else {
            LoginScreen(
                login = login,
                password = password,
                isSubmitting = isSubmitting,
                message = message,
                onLoginChange = {
                    login = it
                    message = null
                },
                onPasswordChange = {
                    password = it
                    message = null
                },
                onForgotPassword = {
                    showPasswordRecovery = true
                    message = null
                },
                onSubmit = {
                    if (login.isBlank() || password.isBlank()) {
                        // Checked before launching, so a blank login or password never reaches the
                        // server.
                        message = "Введите логин и пароль."
                        return@LoginScreen
                    }
                    isSubmitting = true
                    scope.launch {
                        // The login, password and baseUrl captured here are the values at submit
                        // time.
                        when (val result = apiClient.login(baseUrl, login, password)) {
                            is ApiResult.Success -> {
                                if (result.value.accessBlocked) {
                                    closeConvergentMtsAccess(
                                        apiClient,
                                        mobileTokenStore,
                                        userState,
                                        passwordState,
                                        showPasswordRecoveryState,
                                        setupPinState,
                                        setupPinConfirmState,
                                        unlockPinState,
                                        isUnlockedState,
                                        isPinSetupPendingState,
                                        needsMobileRefreshState,
                                        messageState,
                                        localAuthMessageState,
                                        isCheckingSessionState,
                                        isSubmittingState,
                                        result.value.message
                                    )
                                    // isSubmitting is not reset on this path; isSubmittingState
                                    // goes to closeConvergentMtsAccess.
                                    return@launch
                                }
                                val loggedInUser = result.value.user
                                if (loggedInUser != null) {
                                    val hasLocalPin = localAuthStore.hasPinFor(loggedInUser)
                                    user = loggedInUser
                                    // The password is dropped from saved state once the login has
                                    // succeeded.
                                    password = ""
                                    isUnlocked = !hasLocalPin
                                    isPinSetupPending = !hasLocalPin
                                    needsMobileRefresh = false
                                    message = null
                                } else {
                                    // A success without a user is treated as a refusal, and the
                                    // server's message is shown.
                                    message = result.value.message
                                }
                            }

                            is ApiResult.Failure -> {
                                if (result.isNetworkError()) {
                                    showNetworkDialog = true
                                }
                                message = if (result.isNetworkError()) null else result.message
                            }
                        }
                        // Reached after both Success and Failure, so the submit button is released
                        // in every case except the blocked-access return.
                        isSubmitting = false
                    }
                }
            )
        }
    } else if (isPinSetupPending) {
        PinSetupScreen(
            user = currentUser,
            pin = setupPin,
            pinConfirm = setupPinConfirm,
            isSubmitting = isSubmitting,
            message = localAuthMessage,
            onPinChange = {
                setupPin = sanitizePinInput(it)
                localAuthMessage = null
            },
            onPinConfirmChange = {
                setupPinConfirm = sanitizePinInput(it)
                localAuthMessage = null
            },
            onSave = { enteredPin, confirmedPin ->
                when {
                    // This is the only length check; input is passed through sanitizePinInput as
                    // it is typed.
                    enteredPin.length != 5 -> {
                        localAuthMessage = "PIN должен состоять из 5 цифр."
                    }
                    enteredPin != confirmedPin -> {
                        // Only the confirmation is cleared on a mismatch, so the first entry can
                        // be reused.
                        setupPinConfirm = ""
                        localAuthMessage = "PIN-коды не совпадают."
                    }
                    else -> {
                        // The PIN is saved before the screen is unlocked, so the next start shows
                        // the unlock screen.
                        localAuthStore.savePin(currentUser, enteredPin)
                        setupPin = ""
                        setupPinConfirm = ""
                        isPinSetupPending = false
                        isUnlocked = true
                        localAuthMessage = null
                    }
                }
            },
            onSkip = {
                mobileTokenStore.clearSession()
                setupPin = ""
                setupPinConfirm = ""
                isPinSetupPending = false
                isUnlocked = true
                localAuthMessage = null
            }
        )
    } else if (!isUnlocked) {
        UnlockScreen(
            user = currentUser,
            pin = unlockPin,
            isSubmitting = isSubmitting,
            message = localAuthMessage,
            onPinChange = {
                unlockPin = sanitizePinInput(it)
                localAuthMessage = null
            },
            onPinComplete = { enteredPin ->
                if (localAuthStore.verifyPin(currentUser, enteredPin)) {
                    // The PIN path and the biometric path both finish through completeLocalUnlock
                    // with the same state.
                    completeLocalUnlock(
                        mobileTokenStore,
                        scope,
                        needsMobileRefreshState,
                        unlockPinState,
                        isUnlockedState,
                        localAuthMessageState,
                        baseUrlState,
                        userState,
                        messageState,
                        isSubmittingState,
                        apiClient,
                        isPinSetupPendingState,
                        showNetworkDialogState
                    )
                } else {
                    // A wrong PIN clears the field so the next attempt starts empty.
                    unlockPin = ""
                    localAuthMessage = "Неверный PIN."
                }
            },
            onBiometricUnlock = {
                onBiometricUnlock(
                    {
                        completeLocalUnlock(
                            mobileTokenStore,
                            scope,
                            needsMobileRefreshState,
                            unlockPinState,
                            isUnlockedState,
                            localAuthMessageState,
                            baseUrlState,
                            userState,
                            messageState,
                            isSubmittingState,
                            apiClient,
                            isPinSetupPendingState,
                            showNetworkDialogState
                        )
                    },
                    { error ->
                        localAuthMessage = error
                    }
                )
            },
            onForgotPin = {
                isSubmitting = true
                scope.launch {
                    // The server logout is awaited before local state is reset; unlike onLogout,
                    // mobileTokenStore.clearSession is not called here.
                    apiClient.logout(baseUrl)
                    // A null user routes back to the login screen on the next recomposition.
                    user = null
                    password = ""
                    unlockPin = ""
                    isUnlocked = false
                    isPinSetupPending = false
                    needsMobileRefresh = false
                    message = null
                    localAuthMessage = null
                    isSubmitting = false
                }
            }
        )
    } else {
        ZTCabinetApp(
            user = currentUser,
            apiClient = apiClient,
            baseUrl = baseUrl,
            deviceId = mobileTokenStore.deviceId(),
            isSubmitting = isSubmitting,
            pushNavigationTarget = pushNavigationTarget,
            onPushNavigationTargetConsumed = onPushNavigationTargetConsumed,
            refreshSession = {
                refreshServerSession(
                    mobileTokenStore,
                    apiClient,
                    baseUrlState,
                    userState,
                    passwordState,
                    showPasswordRecoveryState,
                    setupPinState,
                    setupPinConfirmState,
                    unlockPinState,
                    isUnlockedState,
                    isPinSetupPendingState,
                    needsMobileRefreshState,
                    messageState,
                    localAuthMessageState,
                    isSubmittingState,
                    showNetworkDialogState
                )
            },
            onSessionExpired = {
                requirePasswordLogin(
                    apiClient,
                    mobileTokenStore,
                    userState,
                    passwordState,
                    showPasswordRecoveryState,
                    setupPinState,
                    setupPinConfirmState,
                    unlockPinState,
                    isUnlockedState,
                    isPinSetupPendingState,
                    needsMobileRefreshState,
                    messageState,
                    localAuthMessageState,
                    isSubmittingState
                )
            },
            onLogout = {
                isSubmitting = true
                scope.launch {
                    // The server session is closed first, then the local mobile session, and only
                    // then is the state reset to the login screen.
                    apiClient.logout(baseUrl)
                    mobileTokenStore.clearSession()
                    user = null
                    password = ""
                    unlockPin = ""
                    isUnlocked = false
                    isPinSetupPending = false
                    needsMobileRefresh = false
                    message = null
                    localAuthMessage = null
                    // Reset last, so the button stays disabled until logout and clearing have both
                    // finished.
                    isSubmitting = false
                }
            }
        )
    }
}
