/*
 * Drives the app's sign-in flow. CabinetRoot checks the server session once and then shows one of
 * four screens: login (or password recovery), PIN setup, PIN unlock or the main app. The choice
 * comes from MutableState holders that CabinetRoot reads through delegated vars and also hands to
 * helper functions, which write them. Password recovery is a chain of steps: requestCode, then
 * verifyCode, then resetPassword, with sendSupportRequest as a side path. Each step checks its
 * inputs, sets isSubmitting, calls the API client in a coroutine and stores the result in holders
 * the next step reads. Phone numbers are kept as ten bare digits and formatted separately for the
 * text field and for the API. The PIN screens share PinAccessScreen and PinKeyboard, while
 * PinSetupScreen and UnlockScreen supply the digit handling and the two side keys.
 */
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.material.TextButton
import su.synorix.els.lk.ui.theme.ztBackground
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.PasswordRecoveryUser
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.material.icons.automirrored.filled.Backspace
import kotlinx.coroutines.delay
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.Brush

// Root composable: checks the saved session, then shows the login, PIN setup,
// unlock or main app screen and wires their state and actions.
@Composable
fun CabinetRoot(
    apiClient: CabinetApiClient,
    localAuthStore: LocalAuthStore,
    mobileTokenStore: MobileTokenStore,
    pushNavigationTarget: PushNavigationTarget? = null,
    onPushNavigationTargetConsumed: () -> Unit = CabinetRootNoOp,
    onBiometricUnlock: (
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) -> Unit
) {
    // The safe cast yields null when the context is not an Activity; the exit dialog then just
    // closes without moving the task back.
    val activity = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    // Only the server address uses rememberSaveable here; the holders below created with plain
    // remember reset when the activity is recreated, so isCheckingSession starts true again and
    // the session check runs anew.
    val baseUrlState = rememberSaveable { mutableStateOf(apiClient.savedBaseUrl()) }
    var baseUrl by baseUrlState
    // Each value is kept both as a MutableState object and as a delegated var. The var is read and
    // written inside this composable, while the object is passed to helper functions so they can
    // change the same state from outside and trigger a recomposition here.
    val loginState = rememberCabinetRootLoginState()
    var login by loginState
    val passwordState = rememberCabinetRootPasswordState()
    var password by passwordState
    val setupPinState = rememberCabinetRootSetupPinState()
    var setupPin by setupPinState
    val setupPinConfirmState = rememberCabinetRootSetupPinConfirmState()
    var setupPinConfirm by setupPinConfirmState
    val unlockPinState = rememberCabinetRootUnlockPinState()
    var unlockPin by unlockPinState
    // A null user selects the login branch further down; with a user set, the remaining flags
    // decide between PIN setup, unlock and the main app.
    val userState = remember { mutableStateOf<CabinetUser?>(null) }
    var user by userState
    // isPinSetupPending is tested before isUnlocked below, so pending setup wins even when
    // isUnlocked is true, which is exactly the state set for a server user without a local PIN.
    val isUnlockedState = remember { mutableStateOf(false) }
    var isUnlocked by isUnlockedState
    val isPinSetupPendingState = remember { mutableStateOf(false) }
    var isPinSetupPending by isPinSetupPendingState
    // This composable only sets needsMobileRefresh; it never reads it itself and hands the holder
    // to the unlock action and other helpers.
    val needsMobileRefreshState = remember { mutableStateOf(false) }
    var needsMobileRefresh by needsMobileRefreshState
    // Starts true so the first frame shows SessionLoadingScreen instead of flashing the login form
    // before the status call answers.
    val isCheckingSessionState = remember { mutableStateOf(true) }
    var isCheckingSession by isCheckingSessionState
    // isSubmitting is shared by every screen here; it disables the login form and the PIN keypads
    // while any sign-in, logout or unlock request runs.
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    // message belongs to the login and recovery side and localAuthMessage to the PIN screens, so a
    // server error meant for a cached user can show on the unlock screen without appearing on the
    // login form.
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val localAuthMessageState = remember { mutableStateOf<String?>(null) }
    var localAuthMessage by localAuthMessageState
    // This flag has no separate state object because no helper function writes it.
    var showExitDialog by remember { mutableStateOf(false) }
    val showPasswordRecoveryState = rememberCabinetRootShowPasswordRecoveryState()
    var showPasswordRecovery by showPasswordRecoveryState
    val showNetworkDialogState = remember { mutableStateOf(false) }
    var showNetworkDialog by showNetworkDialogState

    // With the key Unit the check runs once per entry into composition; a later change to baseUrl
    // does not repeat it.
    LaunchedEffect(Unit) {
        when (val session = apiClient.status(baseUrl)) {
            is ApiResult.Success -> {
                // A blocked account is handed over together with the server's message. The early
                // return skips the isCheckingSession = false at the end, so on this path any
                // change to that flag can only come from the call, which receives its holder.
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
                    return@LaunchedEffect
                }
                // A user is taken from the response only when it is marked authenticated; an
                // unauthenticated response falls to the cached-user branch even if it carries a
                // user.
                val serverUser = session.value.user.takeIf { session.value.authenticated }
                if (serverUser != null) {
                    // Example: a server user with no local PIN gets isUnlocked = true and
                    // isPinSetupPending = true, so the PIN setup screen shows. A user with a PIN
                    // gets both false, so the unlock screen shows.
                    val hasLocalPin = localAuthStore.hasPinFor(serverUser)
                    user = serverUser
                    isUnlocked = !hasLocalPin
                    isPinSetupPending = !hasLocalPin
                    needsMobileRefresh = false
                } else {
                    // Without a live server session, the last user saved for this URL is shown
                    // locked. needsMobileRefresh records whether a PIN exists for that user; a
                    // cached user without a PIN still reaches the unlock screen, with the flag
                    // false.
                    val cachedUser = mobileTokenStore.savedUser(baseUrl)
                    user = cachedUser
                    isUnlocked = false
                    isPinSetupPending = false
                    needsMobileRefresh = cachedUser != null && localAuthStore.hasPinFor(cachedUser)
                }
                message = null
            }

            is ApiResult.Failure -> {
                // A failed status call applies the same cached-user rule as an unauthenticated
                // session.
                val cachedUser = mobileTokenStore.savedUser(baseUrl)
                user = cachedUser
                isUnlocked = false
                isPinSetupPending = false
                needsMobileRefresh = cachedUser != null && localAuthStore.hasPinFor(cachedUser)
                // A network error only raises the dialog; both message fields are then null, so
                // neither the login form nor the PIN screen shows text for it.
                if (session.isNetworkError) {
                    showNetworkDialog = true
                }
                // Example: a server error with no cached user goes to the login form's message.
                // The same error with a cached user goes to localAuthMessage on the unlock screen
                // instead.
                message = if (cachedUser == null && !session.isNetworkError) session.message else null
                localAuthMessage = if (cachedUser != null && !session.isNetworkError) session.message else null
            }
        }
        // Reached on every path except the blocked-access return above.
        isCheckingSession = false
    }

    // The return leaves the composable before BackHandler and the dialogs are set up, so during
    // the check the back press is not intercepted and no dialog can appear.
    if (isCheckingSession) {
        SessionLoadingScreen()
        return
    }

    // Registered after the session check, so on the login, PIN and main screens alike a back press
    // opens the exit dialog instead of leaving the activity.
    BackHandler {
        showExitDialog = true
    }

    // Confirming calls moveTaskToBack, which sends the whole task to the background rather than
    // finishing the activity.
    if (showExitDialog) {
        ExitAppDialog(
            onConfirm = {
                showExitDialog = false
                activity?.moveTaskToBack(true)
            },
            onDismiss = { showExitDialog = false }
        )
    }

    // These dialog checks do not return, so the dialog is composed on top of whichever screen is
    // chosen below.
    if (showNetworkDialog) {
        NetworkUnavailableDialog(onDismiss = { showNetworkDialog = false })
    }

    // Copied into a local val so the smart cast to non-null holds in the branches below; a
    // delegated var cannot be smart-cast.
    val currentUser = user
    if (currentUser == null) {
        // Password recovery replaces the login form while the flag is set. On success the old
        // password is cleared and the returned text becomes the login message.
        if (showPasswordRecovery) {
            PasswordRecoveryScreen(
                baseUrl = baseUrl,
                apiClient = apiClient,
                onBackToLogin = {
                    showPasswordRecovery = false
                    message = null
                },
                onPasswordChanged = {
                    showPasswordRecovery = false
                    password = ""
                    message = it
                }
            )
        } else {
            // Each edit of either field clears the last message, so a stale error disappears as
            // the user types.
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
                onPasswordRecoveryClick = {
                    showPasswordRecovery = true
                    message = null
                },
                onSubmit = {
                    if (login.isBlank() || password.isBlank()) {
                        // The check runs before isSubmitting is set, so a blank field never starts
                        // a request or disables the form.
                        message = "Введите логин и пароль."
                        return@LoginScreen
                    }
                    isSubmitting = true
                    scope.launch {
                        // Logs in, registers this device and saves its mobile session; the
                        // blocked-access path leaves isSubmitting to closeConvergentMtsAccess.
                        CabinetRootLoginCoroutine(
                            apiClient,
                            mobileTokenStore,
                            localAuthStore,
                            baseUrlState,
                            loginState,
                            passwordState,
                            userState,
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
                            showNetworkDialogState
                        )(this)
                    }
                }
            )
        }
    } else if (isPinSetupPending) {
        // The screen handles digit entry and the two-step flow; the rules for accepting the PIN
        // live in these callbacks. Skipping calls mobileTokenStore.clearSession, saves no PIN and
        // still opens the main app.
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
            onSubmit = { enteredPin, confirmedPin ->
                when {
                    // Checked first, so a short PIN is reported even when it matches the
                    // confirmation.
                    enteredPin.length != PIN_LENGTH -> {
                        localAuthMessage = "PIN должен состоять из 5 цифр."
                    }
                    // Only the confirmation is cleared, so the first PIN keeps its full length and
                    // PinSetupScreen stays on its confirm step. Example: entering 12345 and then
                    // 12354 empties the confirmation, and the prompt stays "Повторите PIN".
                    enteredPin != confirmedPin -> {
                        setupPinConfirm = ""
                        localAuthMessage = "PIN-коды не совпадают."
                    }
                    else -> {
                        // The PIN is saved before the fields are cleared and the flags flipped.
                        // With isPinSetupPending false and isUnlocked true, the next composition
                        // shows the main app.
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
        // Built anew on each composition with the current holders. The same action serves as the
        // PIN success path and as the biometric success callback, so both unlock the same way.
        val localUnlockAction = CabinetRootLocalUnlockAction(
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
        // A wrong PIN empties the cells, so the next attempt starts from no digits. A right one
        // runs the same local unlock action used by biometrics.
        UnlockScreen(
            user = currentUser,
            pin = unlockPin,
            isSubmitting = isSubmitting,
            message = localAuthMessage,
            onPinChange = {
                unlockPin = sanitizePinInput(it)
                localAuthMessage = null
            },
            onUnlockByPin = { enteredPin ->
                if (localAuthStore.verifyPin(currentUser, enteredPin)) {
                    // Reached only after verifyPin accepts the entered digits for this user.
                    localUnlockAction()
                } else {
                    unlockPin = ""
                    localAuthMessage = "Неверный PIN."
                }
            },
            onUnlockByBiometric = {
                onBiometricUnlock(localUnlockAction, CabinetRootLocalAuthErrorHandler(localAuthMessageState))
            },
            onUsePassword = {
                // The PIN is forgotten, so the password sign-in that follows offers to set a new one.
                localAuthStore.clearPin()
                isSubmitting = true
                scope.launch {
                    // The coroutine starts only after clearPin and isSubmitting = true, so the
                    // keypad is already disabled when this runs. The call returns a callable that
                    // is invoked at once with this coroutine's scope.
                    CabinetRootLogoutCoroutine(
                        apiClient,
                        needsMobileRefreshState,
                        baseUrlState,
                        userState,
                        passwordState,
                        unlockPinState,
                        isUnlockedState,
                        isPinSetupPendingState,
                        messageState,
                        localAuthMessageState,
                        isSubmittingState
                    )(this)
                }
            }
        )
    } else {
        // The main app gets the same client and the current base URL. currentDeviceId is read from
        // the store on each composition. The three callbacks refresh the session, force a password
        // login or log out, and each writes back into this composable's state.
        ZTCabinetApp(
            user = currentUser,
            client = apiClient,
            baseUrl = baseUrl,
            currentDeviceId = mobileTokenStore.deviceId(),
            isSubmitting = isSubmitting,
            pushNavigationTarget = pushNavigationTarget,
            onPushNavigationTargetConsumed = onPushNavigationTargetConsumed,
            onRefreshSession = {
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
            onAuthRequired = {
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
                    // The device is revoked and the session and PIN cleared before the server
                    // logout; isSubmitting is reset last, so the button stays disabled until then.
                    cabinetRootLogout(
                        mobileTokenStore,
                        localAuthStore,
                        apiClient,
                        baseUrlState,
                        userState,
                        passwordState,
                        unlockPinState,
                        isUnlockedState,
                        isPinSetupPendingState,
                        needsMobileRefreshState,
                        messageState,
                        localAuthMessageState,
                        isSubmittingState
                    )
                }
            }
        )
    }
}

// Refreshes the stored mobile session for the current server. Returns true when the
// session was refreshed or the network is unavailable; otherwise falls back to password login.
private suspend fun refreshServerSession(
    store: MobileTokenStore,
    client: CabinetApiClient,
    currentBaseUrl: MutableState<String>,
    currentUser: MutableState<CabinetUser?>,
    passwordState: MutableState<String>,
    passwordRecoveryShownState: MutableState<Boolean>,
    newPinState: MutableState<String>,
    newPinConfirmState: MutableState<String>,
    unlockPinState: MutableState<String>,
    unlockedState: MutableState<Boolean>,
    pinSetupPendingState: MutableState<Boolean>,
    needsMobileRefreshState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    localAuthMessageState: MutableState<String?>,
    submittingState: MutableState<Boolean>,
    networkUnavailable: MutableState<Boolean>,
): Boolean {
    // The stored session is looked up for the current base URL. With none there is nothing to
    // refresh, so password login is required and false is returned.
    val stored = store.session(currentBaseUrl.value) ?: run {
        requirePasswordLogin(
            client,
            store,
            currentUser,
            passwordState,
            passwordRecoveryShownState,
            newPinState,
            newPinConfirmState,
            unlockPinState,
            unlockedState,
            pinSetupPendingState,
            needsMobileRefreshState,
            messageState,
            localAuthMessageState,
            submittingState,
        )
        return false
    }
    // The refresh uses the base URL, device id and refresh token saved together in the session,
    // not the current screen state.
    return when (val result = client.refreshMobileSession(stored.baseUrl, stored.deviceId, stored.refreshToken)) {
        is ApiResult.Success -> {
            // A response without a user keeps the stored one, which is then saved again and made
            // current.
            val user = result.value.user ?: stored.user
            store.saveUser(stored.baseUrl, user)
            currentUser.value = user
            currentBaseUrl.value = stored.baseUrl
            // Clearing needsMobileRefresh and both messages marks the session as live again for
            // the unlock and login screens.
            needsMobileRefreshState.value = false
            messageState.value = null
            localAuthMessageState.value = null
            true
        }
        is ApiResult.Failure -> {
            // A network error keeps the stored session and the current user, and returns true so
            // the caller stays signed in. Only the offline flag is raised; needsMobileRefresh is left as it was.
            if (result.isNetworkError) {
                networkUnavailable.value = true
                messageState.value = null
                localAuthMessageState.value = null
                true
            } else {
                // Any non-network failure ends in password login with the server's text as its
                // message, and the function returns false.
                requirePasswordLogin(
                    client,
                    store,
                    currentUser,
                    passwordState,
                    passwordRecoveryShownState,
                    newPinState,
                    newPinConfirmState,
                    unlockPinState,
                    unlockedState,
                    pinSetupPendingState,
                    needsMobileRefreshState,
                    messageState,
                    localAuthMessageState,
                    submittingState,
                    message = result.message,
                )
                false
            }
        }
    }
}

@Composable
fun NetworkUnavailableDialog(onDismiss: () -> Unit) {
    // All content sits in the buttons slot, so the dialog has no separate title or text. The
    // button and a tap outside both call onDismiss, which in CabinetRoot only clears
    // showNetworkDialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        buttons = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp, vertical = 30.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                NetworkUnavailableIllustration()
                Spacer(modifier = Modifier.height(22.dp))
                Text(
                    "Неполадки с интернетом",
                    color = pinInk,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 30.sp,
                )
                Spacer(modifier = Modifier.height(14.dp))
                // fillMaxWidth lets this start-aligned body span the dialog, while the title above
                // stays centred.
                Text(
                    "Проверьте подключение к мобильной сети или Wi-Fi и попробуйте ещё раз.\nКод ошибки: 20-02",
                    modifier = Modifier.fillMaxWidth(),
                    color = pinMutedInk,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Start,
                    lineHeight = 24.sp,
                )
                Spacer(modifier = Modifier.height(28.dp))
                // A full-width 56 dp button that does the same as a tap outside the dialog.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = pinGreen),
                ) {
                    Text("Понятно", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
        },
        shape = RoundedCornerShape(28.dp),
        backgroundColor = Color.White,
    )
}

@Composable
fun NetworkUnavailableIllustration(modifier: Modifier = Modifier) {
    // Every size in the drawing is a fraction of the canvas, so it scales with the size set here.
    Canvas(modifier = modifier.size(132.dp)) {
        drawNetworkUnavailableIllustration()
    }
}

// The exit confirmation dialog and the session loading screen.
@Composable
fun ExitAppDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
  // Keeps no state of its own; whether it shows is the caller's flag, and both buttons and a tap
  // outside go through the two callbacks.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onConfirm) { Text("Выйти") } },
    dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    title = { Text("Выход из приложения") },
    text = { Text("Вы уверены, что хотите выйти?") },
    shape = RoundedCornerShape(8.dp),
    backgroundColor = Color.White,
  )
}

/**
 * Has no parameters or state; CabinetRoot shows it only while the saved session is being checked.
 */
@Composable
fun SessionLoadingScreen() {
  // The empty Box draws nothing, so the whole screen shows only the ztBackground colour.
  Surface(Modifier.fillMaxSize(), color = ztBackground) { Box(Modifier.fillMaxSize()) }
}

/**
 * These one-line readers and writers only get or set MutableState.value. The recovery functions
 * below use them on holders passed in from the screen, so each write recomposes whatever reads
 * that holder.
 */
private fun readStep(state: MutableState<PasswordRecoveryStep>) =
    state.value

private fun readPhoneDigits(state: MutableState<String>) =
    state.value

private fun readCode(state: MutableState<String>) =
    state.value

private fun readRecoveryId(state: MutableState<Int>) =
    state.value

private fun writeRecoveryId(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readRecoveryToken(state: MutableState<String>) =
    state.value

private fun readSelectedUserId(state: MutableState<Int>) =
    state.value

private fun writeSelectedUserId(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readPassword(state: MutableState<String>) =
    state.value

private fun readPasswordConfirm(state: MutableState<String>) =
    state.value

private fun readPhoneInput(state: MutableState<String>) =
    state.value

private fun readIsSubmitting(state: MutableState<Boolean>) =
    state.value

private fun writeIsSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMessage(state: MutableState<String?>) =
    state.value

private fun readMessageIsError(state: MutableState<Boolean>) =
    state.value

private fun writeMessageIsError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsBusy(state: MutableState<Boolean>) =
    state.value

private fun writeIsBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsReady(state: MutableState<Boolean>) =
    state.value

private fun writeIsReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRecoveryUsers(state: MutableState<List<PasswordRecoveryUser>>) =
    state.value

private fun readPhoneTextValue(state: MutableState<TextFieldValue>) =
    state.value

private fun writeStep(state: MutableState<PasswordRecoveryStep>, value: PasswordRecoveryStep) {
    state.value = value
}

private fun writePhoneDigits(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeRecoveryToken(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writePassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writePasswordConfirm(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeRecoveryUsers(state: MutableState<List<PasswordRecoveryUser>>, value: List<PasswordRecoveryUser>) {
    state.value = value
}

private fun writePhoneTextValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun writeIsPasswordChanged(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSupportComment(state: MutableState<String>) =
    state.value

private fun writeSupportSent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The text and the error flag are always written together, so an info message cannot keep the flag
 * of an earlier error; each call replaces the previous message.
 */
private fun showMessage(
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    text: String,
    isError: Boolean,
) {
    writeMessage(message, text)
    writeMessageIsError(messageIsError, isError)
}

/**
 * The raw field text is reduced to bare digits and then rebuilt from them, so the field always
 * shows the mask with the cursor at the end.
 */
internal fun updatePhoneInput(
    phoneDigits: MutableState<String>,
    phoneTextValue: MutableState<TextFieldValue>,
    message: MutableState<String?>,
    value: TextFieldValue,
) {
    // The shown text begins with "+7", and sanitizing strips that 7 again. Example: typing 9 into
    // "+7 " gives "+7 9", which becomes digits "79", is stored as "9" and is shown as "+7 (9".
    writePhoneDigits(phoneDigits, sanitizeRecoveryPhoneInput(value.text))
    writePhoneTextValue(
        phoneTextValue,
        recoveryPhoneTextFieldValue(readPhoneDigits(phoneDigits)),
    )
    // Clearing on every edit removes an old error as soon as the user types.
    writeMessage(message, null)
}

internal fun requestCode(
    scope: CoroutineScope,
    phoneDigits: MutableState<String>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    client: CabinetApiClient,
    baseUrl: String,
    recoveryId: MutableState<Int>,
    recoveryToken: MutableState<String>,
    phoneTextValue: MutableState<TextFieldValue>,
    code: MutableState<String>,
    step: MutableState<PasswordRecoveryStep>,
) {
    // PhoneMaskLength counts bare digits: "+7 (912) 345 6789" passes with 10, while a 9-digit
    // entry is rejected here without any request.
    if (readPhoneDigits(phoneDigits).length != PhoneMaskLength) {
        showMessage(
            message,
            messageIsError,
            "Введите телефон в формате +7 (xxx) xxx xxxx.",
            true,
        )
        return
    }
    // isSubmitting is set before the coroutine starts, so controls bound to it can be disabled at
    // once.
    writeIsSubmitting(isSubmitting, true)
    writeMessage(message, null)
    scope.launch {
        // The digits are sent in the form built by recoveryPhoneForApi, which for ten digits is
        // "+7 (XXX) XXX XXXX".
        when (val result = client.passwordRecoveryStart(baseUrl, recoveryPhoneForApi(readPhoneDigits(phoneDigits)))) {
            is ApiResult.Success -> {
                // The id and token are kept for verifyCode and resetPassword, which both send them
                // back.
                writeRecoveryId(recoveryId, result.value.recoveryId)
                writeRecoveryToken(recoveryToken, result.value.token)
                // A non-blank phone from the server replaces the typed one after the same
                // sanitizing. For example, "+79123456789" becomes digits "9123456789" and the mask
                // is rebuilt. A blank reply keeps the typed number.
                result.value.phone.takeIf { it.isNotBlank() }?.let { returnedPhone ->
                    writePhoneDigits(phoneDigits, sanitizeRecoveryPhoneInput(returnedPhone))
                    writePhoneTextValue(
                        phoneTextValue,
                        recoveryPhoneTextFieldValue(readPhoneDigits(phoneDigits)),
                    )
                }
                // Any code from an earlier attempt is cleared before the Code step shows.
                writeCode(code, "")
                writeStep(step, PasswordRecoveryStep.Code)
                // A blank server message is replaced by a default text; isError false marks it as
                // information rather than an error.
                showMessage(
                    message,
                    messageIsError,
                    result.value.message.ifBlank {
                        "Сейчас поступит звонок. Введите последние 4 цифры номера, с которого он поступил."
                    },
                    false,
                )
            }

            is ApiResult.Failure -> showMessage(message, messageIsError, result.message, true)
        }
        // Runs after both branches, so the busy state ends on success and on failure alike.
        writeIsSubmitting(isSubmitting, false)
    }
}

internal fun verifyCode(
    scope: CoroutineScope,
    recoveryId: MutableState<Int>,
    recoveryToken: MutableState<String>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    step: MutableState<PasswordRecoveryStep>,
    code: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    client: CabinetApiClient,
    baseUrl: String,
    recoveryUsers: MutableState<List<PasswordRecoveryUser>>,
    selectedUserId: MutableState<Int>,
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
) {
    // Without a positive id and a non-blank token from requestCode there is nothing to verify, so
    // the flow goes back to the Phone step with an error.
    if (readRecoveryId(recoveryId) <= 0 || readRecoveryToken(recoveryToken).isBlank()) {
        showMessage(
            message,
            messageIsError,
            "Запрос восстановления не найден. Запросите новый звонок.",
            true,
        )
        writeStep(step, PasswordRecoveryStep.Phone)
        return
    }
    // Exactly four characters are required; whether they are digits is not checked here.
    if (readCode(code).length != 4) {
        showMessage(
            message,
            messageIsError,
            "Введите 4 последние цифры номера звонка.",
            true,
        )
        return
    }
    writeIsSubmitting(isSubmitting, true)
    writeMessage(message, null)
    scope.launch {
        when (
            val result = client.passwordRecoveryVerify(
                baseUrl = baseUrl,
                recoveryId = readRecoveryId(recoveryId),
                token = readRecoveryToken(recoveryToken),
                code = readCode(code),
            )
        ) {
            is ApiResult.Success -> {
                // The accounts returned for the phone become the choices of the Password step.
                writeRecoveryUsers(recoveryUsers, result.value.users)
                // The first account is preselected. With an empty list the id is 0, which
                // resetPassword then rejects with its message asking to choose a contract.
                writeSelectedUserId(selectedUserId, result.value.users.firstOrNull()?.id ?: 0)
                // Both password fields start empty each time the Password step is entered.
                writePassword(password, "")
                writePasswordConfirm(passwordConfirm, "")
                writeStep(step, PasswordRecoveryStep.Password)
                showMessage(
                    message,
                    messageIsError,
                    result.value.message.ifBlank {
                        "Телефон подтверждён. Задайте новый пароль."
                    },
                    false,
                )
            }

            is ApiResult.Failure -> showMessage(message, messageIsError, result.message, true)
        }
        writeIsSubmitting(isSubmitting, false)
    }
}

internal const val PhoneMaskLength = 10

internal fun resetPassword(
    scope: CoroutineScope,
    selectedUserId: MutableState<Int>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    client: CabinetApiClient,
    baseUrl: String,
    recoveryId: MutableState<Int>,
    recoveryToken: MutableState<String>,
    isPasswordChanged: MutableState<Boolean>,
) {
    // The checks run in this order and stop at the first failure: account chosen (id above 0),
    // password of at least 8 characters, confirmation equal. Example: "abc1234", with 7
    // characters, fails the second check even when confirmed.
    if (readSelectedUserId(selectedUserId) <= 0) {
        showMessage(message, messageIsError, "Выберите договор для смены пароля.", isError = true)
        return
    }
    // Only the character count is checked, so "abcdefgh" passes; character kinds are not examined.
    if (readPassword(password).length < 8) {
        showMessage(message, messageIsError, "Пароль должен быть не короче 8 символов.", isError = true)
        return
    }
    if (readPassword(password) != readPasswordConfirm(passwordConfirm)) {
        showMessage(message, messageIsError, "Пароль и подтверждение не совпадают.", isError = true)
        return
    }
    writeIsSubmitting(isSubmitting, true)
    writeMessage(message, null)
    scope.launch {
        // Sends the id and token from requestCode, the chosen account, and both the password and
        // its confirmation.
        when (
            val result = client.passwordRecoveryReset(
                baseUrl,
                readRecoveryId(recoveryId),
                readRecoveryToken(recoveryToken),
                readSelectedUserId(selectedUserId),
                readPassword(password),
                readPasswordConfirm(passwordConfirm),
            )
        ) {
            is ApiResult.Success -> {
                // isPasswordChanged is only ever set to true, and only on success; a failure
                // leaves it as it was.
                writeIsPasswordChanged(isPasswordChanged, true)
                showMessage(
                    message,
                    messageIsError,
                    result.value.message.ifBlank { "Пароль изменён. Теперь можно войти." },
                    isError = false,
                )
            }
            is ApiResult.Failure -> showMessage(message, messageIsError, result.message, isError = true)
        }
        writeIsSubmitting(isSubmitting, false)
    }
}

internal fun sendSupportRequest(
    scope: CoroutineScope,
    phoneDigits: MutableState<String>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    client: CabinetApiClient,
    baseUrl: String,
    supportComment: MutableState<String>,
    supportSent: MutableState<Boolean>,
) {
    // Only the phone is validated; the comment is sent as it is.
    if (readPhoneDigits(phoneDigits).length != PhoneMaskLength) {
        showMessage(message, messageIsError, "Введите телефон в формате +7 (xxx) xxx xxxx.", isError = true)
        return
    }
    writeIsSubmitting(isSubmitting, true)
    writeMessage(message, null)
    scope.launch {
        when (
            val result = client.passwordRecoverySupport(
                baseUrl,
                recoveryPhoneForApi(readPhoneDigits(phoneDigits)),
                readSupportComment(supportComment),
            )
        ) {
            is ApiResult.Success -> {
                // supportSent is set only on success, together with the server's text or a default
                // one.
                writeSupportSent(supportSent, true)
                showMessage(
                    message,
                    messageIsError,
                    result.value.message.ifBlank { "Сообщение отправлено в поддержку. Специалист проверит данные и свяжется с вами." },
                    isError = false,
                )
            }
            is ApiResult.Failure -> showMessage(message, messageIsError, result.message, isError = true)
        }
        writeIsSubmitting(isSubmitting, false)
    }
}

/** Основная кнопка экранов восстановления; во время отправки показывает индикатор и loadingText. */
@Composable
internal fun RecoveryPrimaryButton(
    text: String,
    loadingText: String,
    loading: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // enabled is combined with !loading, so a loading button cannot be pressed even when the
    // caller passes enabled = true. widthIn before fillMaxWidth makes it fill the available width
    // up to 360 dp.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = pinGreen,
            contentColor = Color.White,
            disabledBackgroundColor = pinGreen.copy(alpha = 0.55f),
            disabledContentColor = Color.White.copy(alpha = 0.86f),
        ),
        elevation = ButtonDefaults.elevation(defaultElevation = 2.dp, pressedElevation = 3.dp, disabledElevation = 0.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        modifier = Modifier
            .height(44.dp)
            .widthIn(max = 360.dp)
            .fillMaxWidth(),
    ) {
        // While loading, the indicator and loadingText replace the normal label.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
            Text(loadingText, fontWeight = FontWeight.SemiBold)
        } else {
            Text(text, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
internal fun RecoveryLinkButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // In the disabled state the same green is faded rather than switched to another colour.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(
            contentColor = pinGreen,
            disabledContentColor = pinGreen.copy(alpha = 0.42f),
        ),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun RecoveryUserOption(
    user: PasswordRecoveryUser,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The same shape is used for clip and border. Because clip comes before background, the fill
    // and the outline share the rounded corners.
    val shape = RoundedCornerShape(8.dp)
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .widthIn(max = 360.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) Color(0xFFEAF7E3) else Color.White)
            .border(
                width = 1.dp,
                color = if (selected) pinGreen.copy(alpha = 0.55f) else pinBorder,
                shape = shape,
            ),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank displayName falls back to the login.
            Text(
                text = user.displayName.ifBlank { user.login },
                color = if (selected) pinGreen else pinInk,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are dropped before joining. Example: contract "123" and login "user"
            // give "Договор № 123 · user"; with only the login you get "user"; with both blank the
            // second line is empty.
            val details = listOfNotNull(
                user.contractNumber.takeIf { it.isNotBlank() }?.let { "Договор № $it" },
                user.login.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            Text(
                text = details,
                color = pinMutedInk,
                style = MaterialTheme.typography.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A when without else must cover every PasswordRecoveryStep value, so adding a step will not
 * compile until it gets a text here.
 */
internal fun recoveryStepDescription(step: PasswordRecoveryStep): String =
    when (step) {
        PasswordRecoveryStep.Support -> "Опишите проблему, и мы отправим сообщение в поддержку."
        PasswordRecoveryStep.Phone -> "Введите мобильный телефон, указанный в договоре."
        PasswordRecoveryStep.Code -> "Введите последние 4 цифры номера, с которого поступил звонок."
        PasswordRecoveryStep.Password -> "Выберите договор и задайте новый пароль."
    }

// Keeps only digits, drops a leading country prefix (8 or 7) and limits to 10 digits.
private fun sanitizeRecoveryPhoneInput(value: String): String {
    // Example: "+7 (912) 345-67-89" becomes "79123456789" and then "9123456789". Only the first
    // digit is looked at, so an entry whose first digit is 7 or 8 always loses it.
    val digits = value.filter(Char::isDigit).let { raw ->
        when {
            raw.startsWith("8") -> raw.drop(1)
            raw.startsWith("7") -> raw.drop(1)
            else -> raw
        }
    }
    // The cap of ten digits matches PhoneMaskLength, so extra typed digits are ignored.
    return digits.take(10)
}

// Formats up to 10 digits progressively as "+7 (XXX) XXX XXXX".
private fun formatRecoveryPhone(digits: String): String {
    // Cleaning again lets the function accept any text, not only already sanitized digits.
    val normalized = digits.filter(Char::isDigit).take(10)
    // Empty input gives "+7 " alone, the start of the mask in an empty field.
    if (normalized.isBlank()) return "+7 "
    val part1 = normalized.take(3)
    val part2 = normalized.drop(3).take(3)
    val part3 = normalized.drop(6).take(4)
    return buildString {
        append("+7 (")
        append(part1)
        // The bracket closes only once three digits exist. Examples: "91" gives "+7 (91", "912"
        // gives "+7 (912)", "9123" gives "+7 (912) 3", and ten digits give "+7 (912) 345 6789".
        if (normalized.length >= 3) append(")")
        if (part2.isNotBlank()) {
            append(" ")
            append(part2)
        }
        if (part3.isNotBlank()) {
            append(" ")
            append(part3)
        }
    }
}

internal fun recoveryPhoneTextFieldValue(digits: String): TextFieldValue {
    val formatted = formatRecoveryPhone(digits)
    // A collapsed selection at the text length puts the cursor after the last character, so typing
    // continues at the end after each reformat.
    return TextFieldValue(formatted, TextRange(formatted.length))
}

/**
 * Ten digits give the full mask with a space after the bracket; any other count, such as "912",
 * gives "+7 912". The callers here check for ten digits first.
 */
private fun recoveryPhoneForApi(digits: String): String {
    val normalized = digits.filter(Char::isDigit).take(10)
    if (normalized.length == 10) {
        return buildString {
            append("+7 (")
            append(normalized.take(3))
            append(") ")
            append(normalized.drop(3).take(3))
            append(" ")
            append(normalized.drop(6).take(4))
        }
    }
    return "+7 $normalized"
}

@Composable
fun LoginScreen(
    login: String,
    password: String,
    isSubmitting: Boolean,
    message: String?,
    onLoginChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPasswordRecoveryClick: () -> Unit,
    onSubmit: () -> Unit
) {
    val fieldShape = RoundedCornerShape(8.dp)
    val fieldWidth = Modifier
        .widthIn(max = 360.dp)
        .fillMaxWidth()
    // One colour set serves both fields, with a faded border, icon and label for the disabled
    // state that isSubmitting causes.
    val loginFieldColors = TextFieldDefaults.outlinedTextFieldColors(
        textColor = pinInk,
        backgroundColor = pinPanel,
        cursorColor = pinGreen,
        focusedBorderColor = pinGreen,
        unfocusedBorderColor = pinBorder,
        disabledBorderColor = pinBorder.copy(alpha = 0.58f),
        leadingIconColor = pinMutedInk,
        disabledLeadingIconColor = pinMutedInk.copy(alpha = 0.48f),
        focusedLabelColor = pinGreen,
        unfocusedLabelColor = pinMutedInk,
        disabledLabelColor = pinMutedInk.copy(alpha = 0.54f)
    )

    // The brush fills first, PinWebBackground draws over it, and then the content column, in the
    // same layering as PinAccessScreen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = pinBackgroundBrush()),
        contentAlignment = Alignment.TopStart
    ) {
        PinWebBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .padding(top = 44.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(pinPanel)
                    .border(1.dp, pinBorder, RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.logo_zelenaya_app),
                    contentDescription = "Пример Связь",
                    modifier = Modifier.size(54.dp)
                )
            }

            Spacer(Modifier.height(22.dp))

            // The card is capped at 420 dp, while the fields and button inside are capped at 360
            // dp by fieldWidth.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp)
                    .clip(fieldShape)
                    .background(pinPanel)
                    .border(1.dp, pinBorder, fieldShape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    modifier = fieldWidth,
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Text(
                        text = "ЛИЧНЫЙ КАБИНЕТ АБОНЕНТА",
                        color = pinGreen,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 13.sp
                    )
                    Text(
                        text = "ПС Пример",
                        color = pinInk,
                        style = MaterialTheme.typography.h5,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Вход",
                        color = pinMutedInk,
                        style = MaterialTheme.typography.body2
                    )
                }

                // Both fields are disabled while submitting, so the values cannot change during
                // the request.
                OutlinedTextField(
                    value = login,
                    onValueChange = onLoginChange,
                    modifier = fieldWidth,
                    label = { Text("Логин") },
                    leadingIcon = {
                        Icon(imageVector = Icons.Filled.AccountCircle, contentDescription = null)
                    },
                    enabled = !isSubmitting,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    colors = loginFieldColors
                )

                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    modifier = fieldWidth,
                    label = { Text("Пароль") },
                    leadingIcon = {
                        Icon(imageVector = Icons.Filled.Lock, contentDescription = null)
                    },
                    enabled = !isSubmitting,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    colors = loginFieldColors
                )

                // Any non-blank message shows in the theme's error colour, including the text set
                // after a password change.
                if (!message.isNullOrBlank()) {
                    Text(
                        text = message,
                        modifier = fieldWidth,
                        color = MaterialTheme.colors.error,
                        style = MaterialTheme.typography.body2
                    )
                }

                Spacer(Modifier.height(2.dp))

                // Disabled while submitting; its content comes from LoginButtonContent, which
                // receives the same flag.
                Button(
                    onClick = onSubmit,
                    modifier = Modifier
                        .height(44.dp)
                        .widthIn(max = 360.dp)
                        .fillMaxWidth(),
                    enabled = !isSubmitting,
                    shape = RoundedCornerShape(8.dp),
                    elevation = ButtonDefaults.elevation(
                        defaultElevation = 2.dp,
                        pressedElevation = 3.dp,
                        disabledElevation = 0.dp
                    ),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = pinGreen,
                        contentColor = Color.White,
                        disabledBackgroundColor = pinGreen.copy(alpha = 0.55f),
                        disabledContentColor = Color.White.copy(alpha = 0.86f)
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    LoginButtonContent(isSubmitting)
                }

                // The recovery link is disabled during submission too, so recovery cannot open
                // mid-request.
                TextButton(
                    onClick = onPasswordRecoveryClick,
                    enabled = !isSubmitting,
                    colors = ButtonDefaults.textButtonColors(
                        backgroundColor = Color.Transparent,
                        contentColor = pinGreen,
                        disabledContentColor = pinGreen.copy(alpha = 0.42f)
                    )
                ) {
                    Text(
                        text = "Забыли пароль?",
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

// Legacy login screen: login and password fields, an optional message and the submit button.
@Composable
fun LoginScreenLegacy(
    login: String,
    password: String,
    isSubmitting: Boolean,
    message: String?,
    onLoginChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    // Uses its own green value and AuthLogo instead of the pin colours and the shared background
    // used by LoginScreen, and it offers no recovery link.
    val buttonGreen = Color(0xFF66B821)
    val buttonShape = RoundedCornerShape(8.dp)

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.White
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 48.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AuthLogo()

            Spacer(modifier = Modifier.height(30.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 42.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val fieldModifier = Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()

                OutlinedTextField(
                    value = login,
                    onValueChange = onLoginChange,
                    modifier = fieldModifier,
                    label = { Text("Логин") },
                    leadingIcon = { Text("👤") },
                    singleLine = true,
                    enabled = !isSubmitting,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text
                    )
                )

                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    modifier = fieldModifier,
                    label = { Text("Пароль") },
                    leadingIcon = { Text("🔒") },
                    singleLine = true,
                    enabled = !isSubmitting,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password
                    )
                )

                if (!message.isNullOrBlank()) {
                    Text(
                        text = message,
                        modifier = fieldModifier,
                        color = MaterialTheme.colors.error,
                        style = MaterialTheme.typography.body2
                    )
                }

                Spacer(modifier = Modifier.height(4.dp))

                Button(
                    onClick = onSubmit,
                    modifier = Modifier
                        .height(42.dp)
                        .widthIn(min = 150.dp),
                    enabled = !isSubmitting,
                    shape = buttonShape,
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = buttonGreen,
                        contentColor = Color.White,
                        disabledBackgroundColor = buttonGreen.copy(alpha = 0.55f),
                        disabledContentColor = Color.White.copy(alpha = 0.86f)
                    ),
                    elevation = ButtonDefaults.elevation(
                        defaultElevation = 2.dp,
                        pressedElevation = 3.dp,
                        disabledElevation = 0.dp
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    // While submitting only a spinner shows, with no text beside it.
                    if (isSubmitting) {
                        androidx.compose.material.CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            text = "Войти",
                            color = Color.White,
                            style = MaterialTheme.typography.button
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun PinSetupScreen(
    user: CabinetUser,
    pin: String,
    pinConfirm: String,
    isSubmitting: Boolean,
    message: String?,
    onPinChange: (String) -> Unit,
    onPinConfirmChange: (String) -> Unit,
    onSubmit: (String, String) -> Unit,
    onSkip: () -> Unit
) {
    // Runs the delayed submit; the scope is tied to this composable, so leaving the screen cancels
    // a pending submit.
    val scope = rememberCoroutineScope()
    // Covers the delay between the last confirmation digit and onSubmit; while it is set, the
    // keypad is disabled and digits and backspace are ignored.
    var isCompletionPending by remember { mutableStateOf(false) }
    // The step is derived from the first PIN's length alone, with no separate state: once pin has
    // PIN_LENGTH digits, the cells show pinConfirm instead.
    val isConfirmStep = pin.length == PIN_LENGTH
    val activePin = if (isConfirmStep) pinConfirm else pin

    // With no digits on the first step rightIcon is null, which leaves PinKeyboard's right key
    // blank and disabled. On the confirm step it shows even when empty, so backspace can step
    // back.
    PinAccessScreen(
        title = "Создайте PIN",
        subtitle = "Для ${user.login}",
        prompt = if (isConfirmStep) "Повторите PIN" else "Введите PIN",
        filledCount = activePin.length,
        message = message,
        isSubmitting = isSubmitting || isCompletionPending,
        onDigit = { digit ->
            if (!isSubmitting && !isCompletionPending && activePin.length < PIN_LENGTH) {
                // Digits are added only while neither busy flag is set and the active value is
                // shorter than PIN_LENGTH, so the cells never overflow.
                if (isConfirmStep) {
                    val nextConfirmPin = sanitizePinInput(pinConfirm + digit)
                    onPinConfirmChange(nextConfirmPin)
                    // Only a complete confirmation submits; completing the first PIN just switches
                    // to the confirm step through the derived flag.
                    if (nextConfirmPin.length == PIN_LENGTH) {
                        isCompletionPending = true
                        scope.launch {
                            // The wait lets the filled last cell be drawn before onSubmit runs.
                            // pin is the first PIN as captured in this composition.
                            delay(PIN_COMPLETE_DELAY_MS)
                            onSubmit(pin, nextConfirmPin)
                            // The flag is cleared after onSubmit, which may already have cleared
                            // both values or left the screen.
                            isCompletionPending = false
                        }
                    }
                } else {
                    onPinChange(sanitizePinInput(pin + digit))
                }
            }
        },
        leftLabel = "Позже",
        onLeftAction = onSkip,
        rightIcon = if (activePin.isNotEmpty() || isConfirmStep) Icons.AutoMirrored.Filled.Backspace else null,
        rightContentDescription = "Удалить цифру",
        onRightAction = remember(isSubmitting, isConfirmStep, pinConfirm, onPinConfirmChange, onPinChange, pin) {
            {
                // isCompletionPending is not one of the remember keys, but it is read through its
                // state delegate when the lambda runs, so the value is current.
                if (!isSubmitting && !isCompletionPending) {
                    // An empty confirmation step steps back into the first PIN entry
                    when {
                        isConfirmStep && pinConfirm.isNotEmpty() -> onPinConfirmChange(pinConfirm.dropLast(1))
                        // Example: with pin "12345" and an empty confirmation, backspace leaves
                        // pin "1234", the confirm flag becomes false and the prompt returns to
                        // "Введите PIN".
                        isConfirmStep -> onPinChange(pin.dropLast(1))
                        pin.isNotEmpty() -> onPinChange(pin.dropLast(1))
                    }
                }
            }
        }
    )
}

@Composable
fun UnlockScreen(
    user: CabinetUser,
    pin: String,
    isSubmitting: Boolean,
    message: String?,
    onPinChange: (String) -> Unit,
    onUnlockByPin: (String) -> Unit,
    onUnlockByBiometric: () -> Unit,
    onUsePassword: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var isPinSubmitPending by remember { mutableStateOf(false) }
    // Merges outside submission with the local delay flag; the keypad and both helper functions
    // below use it.
    val pinBusy = isSubmitting || isPinSubmitPending
    // Offer biometric unlock as soon as the screen is shown for this user
    LaunchedEffect(user.id, user.login) {
        // Runs on first composition and again whenever user.id or user.login changes.
        onUnlockByBiometric()
    }

    // Reads pinBusy and pin from this composition; each accepted digit causes a recomposition that
    // rebinds the function to the new values.
    fun addDigit(digit: String) {
        if (pinBusy || pin.length >= PIN_LENGTH) return
        val nextPin = sanitizePinInput(pin + digit)
        onPinChange(nextPin)
        // Reaching PIN_LENGTH starts the delayed check, with no extra key press needed.
        if (nextPin.length == PIN_LENGTH) {
            isPinSubmitPending = true
            scope.launch {
                delay(PIN_COMPLETE_DELAY_MS)
                // Passes the captured nextPin rather than re-reading the pin parameter, which may
                // not have updated yet.
                onUnlockByPin(nextPin)
                isPinSubmitPending = false
            }
        }
    }

    fun removeDigit() {
        // Ignored while busy, so no digit can be removed while a check is pending.
        if (!pinBusy && pin.isNotEmpty()) {
            onPinChange(pin.dropLast(1))
        }
    }

    // The right key changes role: with any digit entered it deletes, and with none it retries
    // biometrics. Example: pin "12" shows the backspace icon, while an empty pin shows the
    // fingerprint.
    val isDeleteMode = pin.isNotEmpty()
    // The left key calls onUsePassword, which CabinetRoot uses to drop the PIN and return to
    // password login.
    PinAccessScreen(
        title = "Вы вошли как,\n${user.displayName.ifBlank { user.login }}",
        subtitle = null,
        prompt = "Подтвердите биометрию или введите PIN",
        filledCount = pin.length,
        message = message,
        isSubmitting = pinBusy,
        onDigit = ::addDigit,
        leftLabel = "Не могу\nвойти",
        onLeftAction = onUsePassword,
        rightIcon = if (isDeleteMode) Icons.AutoMirrored.Filled.Backspace else Icons.Filled.Fingerprint,
        rightContentDescription = if (isDeleteMode) "Удалить цифру" else "Биометрия",
        onRightAction = {
            if (isDeleteMode) removeDigit() else onUnlockByBiometric()
        }
    )
}

@Composable
fun PinAccessScreen(
    title: String,
    subtitle: String?,
    prompt: String,
    filledCount: Int,
    message: String?,
    isSubmitting: Boolean,
    onDigit: (String) -> Unit,
    leftLabel: String,
    onLeftAction: () -> Unit,
    rightIcon: ImageVector?,
    rightContentDescription: String,
    onRightAction: () -> Unit
) {
    Box(Modifier.fillMaxSize().background(pinBackgroundBrush())) {
        PinWebBackground()
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 36.dp, bottom = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(pinPanel)
                    .border(1.dp, pinBorder, RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.logo_zelenaya_app),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp)
                )
            }
            Spacer(Modifier.height(28.dp))
            Text(
                title,
                modifier = Modifier.fillMaxWidth(),
                color = pinInk,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                lineHeight = 42.sp
            )
            // The subtitle row, with its spacer, appears only for a non-blank subtitle;
            // UnlockScreen passes null.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(subtitle, modifier = Modifier.fillMaxWidth(), color = pinMutedInk, style = MaterialTheme.typography.subtitle1)
            }
            Spacer(Modifier.height(30.dp))
            Text(
                prompt,
                modifier = Modifier.fillMaxWidth(),
                color = pinGreen,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp
            )
            Spacer(Modifier.height(14.dp))
            PinIndicators(filledCount)
            // The message goes below the cells in the theme's error colour.
            if (!message.isNullOrBlank()) {
                Spacer(Modifier.height(14.dp))
                Text(message, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colors.error, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.body2)
            }
            // The weighted spacer takes all spare height, so the keypad sits at the bottom of the
            // screen.
            Spacer(Modifier.weight(1f))
            // The keypad is disabled whenever isSubmitting is true, which also disables its left
            // and right keys.
            PinKeyboard(
                enabled = !isSubmitting,
                onDigit = onDigit,
                leftLabel = leftLabel,
                onLeftAction = onLeftAction,
                rightIcon = rightIcon,
                rightContentDescription = rightContentDescription,
                onRightAction = onRightAction,
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth()
            )
        }
    }
}

// Full-screen backdrop for the light PIN pages: pale facets drawn by PinWebBackgroundCanvas.
@Composable
fun PinWebBackground() {
    Canvas(modifier = Modifier.fillMaxSize(), onDraw = PinWebBackgroundCanvas)
}

// Row of five PIN cells; the first filledCount cells are highlighted.
@Composable
fun PinIndicators(filledCount: Int) {
    Row(
        modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A cell is filled when its index is below filledCount. Example: 3 fills the first three
        // cells; zero fills none; any count of PIN_LENGTH or more fills all.
        repeat(PIN_LENGTH) { index ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(54.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .border(1.dp, pinBorder, RoundedCornerShape(13.dp))
                    .background(if (index < filledCount) pinGreen else pinPanel)
            )
        }
    }
}

// Keypad of the PIN screen: three digit rows, then a row with the left action,
// the zero key and the right action.
@Composable
fun PinKeyboard(
    enabled: Boolean,
    onDigit: (String) -> Unit,
    leftLabel: String,
    onLeftAction: () -> Unit,
    rightIcon: ImageVector?,
    rightContentDescription: String,
    onRightAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keys 1 to 9 in three rows; 0 sits in the bottom row between the two action keys.
    val rows = listOf(
        listOf(PinDigitKey("1"), PinDigitKey("2"), PinDigitKey("3")),
        listOf(PinDigitKey("4"), PinDigitKey("5"), PinDigitKey("6")),
        listOf(PinDigitKey("7"), PinDigitKey("8"), PinDigitKey("9"))
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        rows.forEach { rowKeys ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each key has weight 1 in its row, giving three equal columns; the bottom row
                // also has three weighted cells, so 0 lines up under 8.
                rowKeys.forEach { key ->
                    PinNumberButton(
                        key = key,
                        enabled = enabled,
                        onClick = { onDigit(key.number) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // The left action key is disabled together with the digits, so it cannot fire during a
            // pending submit.
            TextButton(
                onClick = onLeftAction,
                modifier = Modifier.weight(1f).height(72.dp),
                enabled = enabled,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = pinGreen,
                    disabledContentColor = pinGreen.copy(alpha = 0.42f)
                )
            ) {
                Text(
                    text = leftLabel,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp
                )
            }

            PinNumberButton(
                key = PinDigitKey("0"),
                enabled = enabled,
                onClick = { onDigit("0") },
                modifier = Modifier.weight(1f)
            )

            // Needs a right icon as well as enabled; with a null icon the key is empty and cannot
            // be pressed.
            TextButton(
                onClick = onRightAction,
                modifier = Modifier.weight(1f).height(72.dp),
                enabled = enabled && rightIcon != null,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = pinGreen,
                    disabledContentColor = pinGreen.copy(alpha = 0.34f)
                )
            ) {
                if (rightIcon != null) {
                    Icon(
                        imageVector = rightIcon,
                        contentDescription = rightContentDescription,
                        modifier = Modifier.size(38.dp)
                    )
                }
            }
        }
    }
}
