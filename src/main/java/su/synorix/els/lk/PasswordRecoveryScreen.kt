/*
 * Holds the sign-in session reset and unlock logic and the password recovery screen, with a few
 * shared visual helpers for the PIN and sign-in screens. The reset and unlock logic appears twice:
 * once as local functions that close over CabinetRoot's own state, and once as top-level functions
 * that get each MutableState holder as a parameter. Both forms clear the API client's local
 * session and the MobileTokenStore first, then reset the screen state. Unlocking either finishes
 * at once or first refreshes the stored mobile session in a coroutine. The recovery screen keeps
 * each field in its own state holder and passes the holders to step helpers, so a step can change
 * any field outside the composable body.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.MobileTokenStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import su.synorix.els.lk.data.PasswordRecoveryUser
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import java.util.Calendar

/**
 * Keeps the sign-in, PIN and unlock state for the cabinet, and defines local helpers that reset or
 * unlock it. Most fields use rememberSaveable, so they survive configuration changes and process
 * recreation. The user and showNetworkDialog use plain remember, so they start over as null and
 * false after recreation.
 */
@Composable
private fun CabinetRoot() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once for this composition with no key, so it keeps its first context even if
    // LocalContext changes.
    val client = remember { CabinetApiClient(context) }
    // Keyed on context, so a new store is built whenever the context instance changes.
    val store = remember(context) { MobileTokenStore(context) }
    var baseUrl by rememberSaveable { mutableStateOf("") }
    var baseUrlInput by rememberSaveable { mutableStateOf("") }
    var loginInput by rememberSaveable { mutableStateOf("") }
    var passwordInput by rememberSaveable { mutableStateOf("") }
    var phoneInput by rememberSaveable { mutableStateOf("") }
    var unlockPin by rememberSaveable { mutableStateOf("") }
    // CabinetUser is held with plain remember, so a restored screen can have isUnlocked true while
    // user is null until something sets it again.
    var user by remember { mutableStateOf<CabinetUser?>(null) }
    var isUnlocked by rememberSaveable { mutableStateOf(false) }
    var isPinSetupPending by rememberSaveable { mutableStateOf(false) }
    var needsMobileRefresh by rememberSaveable { mutableStateOf(false) }
    var isConvergent by rememberSaveable { mutableStateOf(false) }
    var isSubmitting by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    var localAuthMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var showLogoutDialog by rememberSaveable { mutableStateOf(false) }
    var isLoginBlocked by rememberSaveable { mutableStateOf(false) }
    // Set when a mobile session refresh fails with a network error, so that failure shows a dialog
    // instead of ending the session.
    var showNetworkDialog by remember { mutableStateOf(false) }

    // Falls back to the default notice when the server sent no text.
    fun convergentMtsBlockedText(text: String): String =
        text.ifBlank {
            "Доступ к Личному кабинету «Пример» для пользователей конвергентных тарифов МТС закрыт. Для управления услугами воспользуйтесь Личным кабинетом клиента МТС."
        }

    // Drops every token and clears all input, then shows the blocked-access notice on the password
    // screen.
    fun closeConvergentMtsAccess(text: String) {
        client.clearLocalSession()
        store.clearSession()
        user = null
        loginInput = ""
        isLoginBlocked = false
        passwordInput = ""
        phoneInput = ""
        unlockPin = ""
        isUnlocked = false
        isPinSetupPending = false
        needsMobileRefresh = false
        // An empty or whitespace-only server text becomes the fixed notice, so the user never sees
        // an empty message.
        message = convergentMtsBlockedText(text)
        localAuthMessage = null
        // Unlike requirePasswordLogin, this also clears the convergent flag, so the block is not
        // applied again to the next login.
        isConvergent = false
        isSubmitting = false
    }

    // Finishes a successful local PIN check. With no pending refresh it unlocks at once; otherwise
    // it first renews the stored mobile session on the server.
    fun completeLocalUnlock() {
        if (needsMobileRefresh) {
            val session = store.session(baseUrl)
            // No stored session for this base URL means nothing can be refreshed, so the store is
            // cleared and the user is sent to password login. isUnlocked is left as it was.
            if (session == null) {
                store.clearSession()
                user = null
                needsMobileRefresh = false
                message = "Мобильный вход недоступен. Войдите по паролю."
                localAuthMessage = null
                return
            }
            // Set before launching, so the UI shows the busy state while the refresh request runs.
            isSubmitting = true
            scope.launch {
                when (val refreshed = client.refreshMobileSession(session.baseUrl, session.deviceId, session.refreshToken)) {
                    is ApiResult.Success -> {
                        // The server may return no user, so the copy already in the session is
                        // kept and saved again.
                        val refreshedUser = refreshed.value.user ?: session.user
                        store.saveUser(session.baseUrl, refreshedUser)
                        user = refreshedUser
                        baseUrl = session.baseUrl
                        unlockPin = ""
                        isUnlocked = true
                        isPinSetupPending = false
                        needsMobileRefresh = false
                        message = null
                        localAuthMessage = null
                    }
                    is ApiResult.Failure -> {
                        if (refreshed.isNetworkError) {
                            // A network error keeps the stored session.
                            unlockPin = ""
                            showNetworkDialog = true
                            localAuthMessage = null
                            // Cleared here because return@launch skips the shared reset at the end
                            // of the coroutine.
                            isSubmitting = false
                            return@launch
                        }
                        // Any other failure, such as a refused token, ends the mobile session and
                        // shows the server's message.
                        store.clearSession()
                        user = null
                        isUnlocked = false
                        isPinSetupPending = false
                        needsMobileRefresh = false
                        message = refreshed.message
                        localAuthMessage = null
                    }
                }
                // Reached after success and non-network failure, so the busy flag is always
                // released on those paths.
                isSubmitting = false
            }
            return
        }
        // No refresh is pending, so the PIN match alone unlocks the cabinet and no request is
        // made.
        unlockPin = ""
        isUnlocked = true
        localAuthMessage = null
    }

    // Signs the user out completely and shows the given text on the password screen; the default
    // asks the user to sign in again.
    fun requirePasswordLogin(text: String = "Требуется авторизация. Войдите снова.") {
        client.clearLocalSession()
        store.clearSession()
        user = null
        loginInput = ""
        isLoginBlocked = false
        passwordInput = ""
        phoneInput = ""
        unlockPin = ""
        isUnlocked = false
        isPinSetupPending = false
        needsMobileRefresh = false
        message = text
        localAuthMessage = null
        isSubmitting = false
    }

}

// Falls back to the default notice when the server sent no text.
private fun convergentMtsBlockedText(text: String): String =
    text.ifBlank {
        "Доступ к Личному кабинету «Пример» для пользователей конвергентных тарифов МТС закрыт. Для управления услугами воспользуйтесь Личным кабинетом клиента МТС."
    }

// Clears both the client and the stored session, so no token survives the block, and ends the
// session check, whose early return skips its own reset.
internal fun closeConvergentMtsAccess(
    apiClient: CabinetApiClient,
    mobileTokenStore: MobileTokenStore,
    userState: MutableState<CabinetUser?>,
    passwordState: MutableState<String>,
    showPasswordRecoveryState: MutableState<Boolean>,
    setupPinState: MutableState<String>,
    setupPinConfirmState: MutableState<String>,
    unlockPinState: MutableState<String>,
    isUnlockedState: MutableState<Boolean>,
    isPinSetupPendingState: MutableState<Boolean>,
    needsMobileRefreshState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    localAuthMessageState: MutableState<String?>,
    isCheckingSessionState: MutableState<Boolean>,
    isSubmittingState: MutableState<Boolean>,
    message: String,
) {
    // The client session is cleared before the stored tokens, so neither layer keeps a token once
    // the state reset begins.
    apiClient.clearLocalSession()
    mobileTokenStore.clearSession()
    userState.value = null
    passwordState.value = ""
    showPasswordRecoveryState.value = false
    setupPinState.value = ""
    setupPinConfirmState.value = ""
    unlockPinState.value = ""
    isUnlockedState.value = false
    isPinSetupPendingState.value = false
    needsMobileRefreshState.value = false
    // Blank text from the caller falls back to the fixed blocked-access notice.
    messageState.value = convergentMtsBlockedText(message)
    localAuthMessageState.value = null
    // Clearing this flag lets the login form show, since the session check stops here without a
    // reset of its own.
    isCheckingSessionState.value = false
    isSubmittingState.value = false
}

/**
 * Top-level form of the local unlock helper, working on the caller's state holders. Without a
 * pending refresh it only clears the PIN, sets unlocked and drops the local-auth message. With a
 * pending refresh it looks up the stored session for the current base URL and renews it in scope.
 * The outcome decides whether the user is unlocked, offered a retry after a network error, or sent
 * to password login.
 */
internal fun completeLocalUnlock(
    mobileTokenStore: MobileTokenStore,
    scope: CoroutineScope,
    needsMobileRefreshState: MutableState<Boolean>,
    unlockPinState: MutableState<String>,
    isUnlockedState: MutableState<Boolean>,
    localAuthMessageState: MutableState<String?>,
    baseUrlState: MutableState<String>,
    userState: MutableState<CabinetUser?>,
    messageState: MutableState<String?>,
    isSubmittingState: MutableState<Boolean>,
    apiClient: CabinetApiClient,
    isPinSetupPendingState: MutableState<Boolean>,
    showNetworkDialogState: MutableState<Boolean>,
) {
    // The refresh flag decides the path: true requires a successful server refresh before
    // unlocking.
    if (needsMobileRefreshState.value) {
        val session = mobileTokenStore.session(baseUrlState.value)
        // A missing session cannot be refreshed; the store is wiped and a fixed message asks for
        // password login. isSubmitting and isUnlocked stay untouched because no request started.
        if (session == null) {
            mobileTokenStore.clearSession()
            userState.value = null
            needsMobileRefreshState.value = false
            messageState.value = "Мобильный вход недоступен. Войдите по паролю."
            localAuthMessageState.value = null
            return
        }
        // Set synchronously so the UI turns busy before the coroutine's first suspension.
        isSubmittingState.value = true
        scope.launch {
            when (val refreshed = apiClient.refreshMobileSession(session.baseUrl, session.deviceId, session.refreshToken)) {
                is ApiResult.Success -> {
                    // Falls back to the user held in the stored session when the response has
                    // none. That user is saved for this base URL and shown.
                    val refreshedUser = refreshed.value.user ?: session.user
                    mobileTokenStore.saveUser(session.baseUrl, refreshedUser)
                    userState.value = refreshedUser
                    // Takes the base URL from the stored session, so the state matches the server
                    // that accepted the refresh.
                    baseUrlState.value = session.baseUrl
                    unlockPinState.value = ""
                    isUnlockedState.value = true
                    isPinSetupPendingState.value = false
                    needsMobileRefreshState.value = false
                    messageState.value = null
                    localAuthMessageState.value = null
                }
                is ApiResult.Failure -> {
                    if (refreshed.isNetworkError) {
                        // A network error keeps the stored session.
                        unlockPinState.value = ""
                        showNetworkDialogState.value = true
                        localAuthMessageState.value = null
                        // Released here because return@launch skips the final reset below. The
                        // stored session stays, so a retry can refresh again.
                        isSubmittingState.value = false
                        return@launch
                    }
                    // A non-network failure means the stored tokens are no longer usable, so they
                    // are removed and the server's message is shown.
                    mobileTokenStore.clearSession()
                    userState.value = null
                    isUnlockedState.value = false
                    isPinSetupPendingState.value = false
                    needsMobileRefreshState.value = false
                    // Only the token store is cleared here; the API client's local session is left
                    // as it is on this path.
                    messageState.value = refreshed.message
                    localAuthMessageState.value = null
                }
            }
            // Shared release of the busy flag for the success and non-network failure branches.
            isSubmittingState.value = false
        }
        return
    }
    // Plain local unlock: the typed PIN is cleared so it does not linger in saved state.
    unlockPinState.value = ""
    isUnlockedState.value = true
    localAuthMessageState.value = null
}

// Same reset as closeConvergentMtsAccess, but with the given text and the session check left alone.
internal fun requirePasswordLogin(
    apiClient: CabinetApiClient,
    mobileTokenStore: MobileTokenStore,
    userState: MutableState<CabinetUser?>,
    passwordState: MutableState<String>,
    showPasswordRecoveryState: MutableState<Boolean>,
    setupPinState: MutableState<String>,
    setupPinConfirmState: MutableState<String>,
    unlockPinState: MutableState<String>,
    isUnlockedState: MutableState<Boolean>,
    isPinSetupPendingState: MutableState<Boolean>,
    needsMobileRefreshState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    localAuthMessageState: MutableState<String?>,
    isSubmittingState: MutableState<Boolean>,
    message: String = "Требуется авторизация. Войдите снова.",
) {
    // Clears the client session before the stored tokens, the same order as the blocked-access
    // reset.
    apiClient.clearLocalSession()
    mobileTokenStore.clearSession()
    userState.value = null
    passwordState.value = ""
    showPasswordRecoveryState.value = false
    setupPinState.value = ""
    setupPinConfirmState.value = ""
    unlockPinState.value = ""
    isUnlockedState.value = false
    isPinSetupPendingState.value = false
    needsMobileRefreshState.value = false
    // Unlike the blocked-access reset, the text is used as given, with no fallback for blank
    // input.
    messageState.value = message
    localAuthMessageState.value = null
    isSubmittingState.value = false
}

/**
 * Drives password recovery through the steps Phone, Code and Password, with a Support branch for
 * users who cannot finish. Each field sits in its own state holder, and the buttons pass those
 * holders to requestCode, verifyCode, resetPassword or sendSupportRequest along with apiClient and
 * baseUrl. The text shown depends only on step, the message fields and the submitting flag.
 * onBackToLogin is offered on every step. After a change, onPasswordChanged is called with an
 * empty string.
 */
@Composable
fun PasswordRecoveryScreen(
    baseUrl: String,
    apiClient: CabinetApiClient,
    onBackToLogin: () -> Unit,
    onPasswordChanged: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    val panelShape = RoundedCornerShape(8.dp)
    // Caps every field at 360dp but lets it shrink on narrow screens, so all inputs line up in the
    // panel.
    val fieldWidth = Modifier
        .widthIn(max = 360.dp)
        .fillMaxWidth()
    // One shared color set for every text field, with dimmed border, label and icon colors when a
    // field is disabled.
    val textFieldColors = TextFieldDefaults.outlinedTextFieldColors(
        textColor = pinInk,
        backgroundColor = pinPanel,
        cursorColor = pinGreen,
        focusedBorderColor = pinGreen,
        unfocusedBorderColor = pinBorder,
        disabledBorderColor = pinBorder.copy(alpha = 0.58f),
        focusedLabelColor = pinGreen,
        unfocusedLabelColor = pinMutedInk,
        disabledLabelColor = pinMutedInk.copy(alpha = 0.54f),
        leadingIconColor = pinMutedInk,
        disabledLeadingIconColor = pinMutedInk.copy(alpha = 0.48f)
    )
    // The state holders are kept so the recovery helpers can update them directly.
    val stepState = rememberSaveable(init = PasswordRecoveryStepState)
    // Reads and writes through stepState, so a helper that writes the holder changes the visible
    // step on the next recomposition.
    var step by stepState
    val phoneDigitsState = rememberSaveable(init = PasswordRecoveryPhoneDigits)
    // Built by its own remember function, not rememberSaveable(init = ...) like most fields here.
    val codeState = rememberPasswordRecoveryCodeState()
    var code by codeState
    val recoveryIdState = rememberSaveable(init = PasswordRecoveryRecoveryId)
    val recoveryTokenState = rememberSaveable(init = PasswordRecoveryRecoveryToken)
    val selectedUserIdState = rememberSaveable(init = PasswordRecoverySelectedUserId)
    var selectedUserId by selectedUserIdState
    val passwordState = rememberSaveable(init = PasswordRecoveryPassword)
    var password by passwordState
    val passwordConfirmState = rememberSaveable(init = PasswordRecoveryPasswordConfirm)
    var passwordConfirm by passwordConfirmState
    val supportCommentState = rememberSaveable(init = PasswordRecoverySupportComment)
    var supportComment by supportCommentState
    // Read-only delegate here; only helpers that receive isSubmittingState change it.
    val isSubmittingState = rememberPasswordRecoverySubmittingState()
    val isSubmitting by isSubmittingState
    val messageState = rememberPasswordRecoveryMessageState()
    var message by messageState
    val messageIsErrorState = rememberPasswordRecoveryMessageIsErrorState()
    val messageIsError by messageIsErrorState
    val isPasswordChangedState = rememberPasswordRecoveryChangedState()
    val isPasswordChanged by isPasswordChangedState
    val supportSentState = rememberSaveable(init = PasswordRecoverySupportSent)
    val supportSent by supportSentState
    // Plain remember: the list of contracts is lost on recreation, though the step and selected id
    // are saved.
    val recoveryUsersState = remember { mutableStateOf<List<PasswordRecoveryUser>>(emptyList()) }
    val recoveryUsers by recoveryUsersState
    // Built once from the saved digits, so after recreation the phone field is rebuilt from
    // phoneDigitsState.
    val phoneTextValueState = remember {
        mutableStateOf(recoveryPhoneTextFieldValue(phoneDigitsState.value))
    }
    val phoneTextValue by phoneTextValueState

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pinBackgroundBrush())
    ) {
        PinWebBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = 44.dp, bottom = 24.dp),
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
                    painter = painterResource(id = R.drawable.logo_zelenaya_app),
                    contentDescription = "Северный луч",
                    modifier = Modifier.size(54.dp)
                )
            }
            Spacer(modifier = Modifier.height(22.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp)
                    .clip(panelShape)
                    .background(pinPanel)
                    .border(1.dp, pinBorder, panelShape)
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Column(
                    modifier = fieldWidth,
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Text(
                        text = "ЛИЧНЫЙ КАБИНЕТ АБОНЕНТА",
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        fontWeight = FontWeight.Bold,
                        color = pinGreen
                    )
                    // The title changes only for Support; every other step shares the recovery
                    // title.
                    Text(
                        text = when (step) {
                            PasswordRecoveryStep.Support -> "Поддержка"
                            else -> "Восстановление пароля"
                        },
                        style = MaterialTheme.typography.h5,
                        fontWeight = FontWeight.Bold,
                        color = pinInk
                    )
                    // The subtitle text for each step comes from recoveryStepDescription.
                    Text(
                        text = recoveryStepDescription(step),
                        style = MaterialTheme.typography.body2,
                        color = pinMutedInk
                    )
                }
                // Null and whitespace-only messages are both hidden; messageIsError picks error
                // color or green.
                if (!message.isNullOrBlank()) {
                    Text(
                        text = message.orEmpty(),
                        color = if (messageIsError) {
                            MaterialTheme.colors.error
                        } else {
                            pinGreen
                        },
                        style = MaterialTheme.typography.body2,
                        modifier = fieldWidth
                    )
                }

                // Only one step's inputs are composed at a time; fields for other steps keep their
                // saved values while hidden.
                when (step) {
                    PasswordRecoveryStep.Support -> {
                        OutlinedTextField(
                            value = phoneTextValue,
                            onValueChange = { value ->
                                updatePhoneInput(
                                    phoneDigits = phoneDigitsState,
                                    phoneTextValue = phoneTextValueState,
                                    message = messageState,
                                    value = value
                                )
                            },
                            label = { Text("Телефон") },
                            leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null) },
                            singleLine = true,
                            enabled = !isSubmitting && !supportSent,
                            modifier = fieldWidth,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            colors = textFieldColors
                        )
                        OutlinedTextField(
                            value = supportComment,
                            onValueChange = {
                                supportComment = it.take(1000)
                                message = null
                            },
                            label = { Text("Комментарий") },
                            leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
                            enabled = !isSubmitting && !supportSent,
                            modifier = fieldWidth.height(104.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                            colors = textFieldColors
                        )
                        // Once supportSent is true, the button reads as sent and stays disabled,
                        // so the request can't be sent twice from this screen.
                        RecoveryPrimaryButton(
                            text = if (supportSent) "Отправлено" else "Отправить",
                            loadingText = "Отправляем...",
                            loading = isSubmitting,
                            enabled = !supportSent,
                            onClick = {
                                sendSupportRequest(
                                    scope = scope,
                                    phoneDigits = phoneDigitsState,
                                    message = messageState,
                                    messageIsError = messageIsErrorState,
                                    isSubmitting = isSubmittingState,
                                    client = apiClient,
                                    baseUrl = baseUrl,
                                    supportComment = supportCommentState,
                                    supportSent = supportSentState
                                )
                            }
                        )
                    }
                    PasswordRecoveryStep.Phone -> {
                        OutlinedTextField(
                            value = phoneTextValue,
                            onValueChange = { value ->
                                updatePhoneInput(
                                    phoneDigits = phoneDigitsState,
                                    phoneTextValue = phoneTextValueState,
                                    message = messageState,
                                    value = value
                                )
                            },
                            label = { Text("Телефон") },
                            leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null) },
                            singleLine = true,
                            enabled = !isSubmitting,
                            modifier = fieldWidth,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            colors = textFieldColors
                        )
                        // requestCode receives the step, code, recovery id and token holders along
                        // with the phone state, so it can write to any of them.
                        RecoveryPrimaryButton(
                            text = "Получить код",
                            loadingText = "Звоним...",
                            loading = isSubmitting,
                            onClick = {
                                requestCode(
                                    scope = scope,
                                    phoneDigits = phoneDigitsState,
                                    message = messageState,
                                    messageIsError = messageIsErrorState,
                                    isSubmitting = isSubmittingState,
                                    client = apiClient,
                                    baseUrl = baseUrl,
                                    recoveryId = recoveryIdState,
                                    recoveryToken = recoveryTokenState,
                                    phoneTextValue = phoneTextValueState,
                                    code = codeState,
                                    step = stepState
                                )
                            }
                        )
                        // Switches to Support from the phone step and clears the message, so an
                        // old error doesn't carry over.
                        RecoveryLinkButton(
                            text = "Написать в поддержку",
                            enabled = !isSubmitting,
                            onClick = {
                                step = PasswordRecoveryStep.Support
                                message = null
                            }
                        )
                    }
                    PasswordRecoveryStep.Code -> {
                        OutlinedTextField(
                            value = code,
                            onValueChange = {
                                code = it.filter { char -> char.isDigit() }.take(4)
                                message = null
                            },
                            label = { Text("Код") },
                            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                            singleLine = true,
                            enabled = !isSubmitting,
                            modifier = fieldWidth,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            colors = textFieldColors
                        )
                        // verifyCode gets the users list, selected id and both password holders as
                        // well as the code and recovery tokens.
                        RecoveryPrimaryButton(
                            text = "Проверить",
                            loadingText = "Проверяем...",
                            loading = isSubmitting,
                            onClick = {
                                verifyCode(
                                    scope = scope,
                                    recoveryId = recoveryIdState,
                                    recoveryToken = recoveryTokenState,
                                    message = messageState,
                                    messageIsError = messageIsErrorState,
                                    step = stepState,
                                    code = codeState,
                                    isSubmitting = isSubmittingState,
                                    client = apiClient,
                                    baseUrl = baseUrl,
                                    recoveryUsers = recoveryUsersState,
                                    selectedUserId = selectedUserIdState,
                                    password = passwordState,
                                    passwordConfirm = passwordConfirmState
                                )
                            }
                        )
                        RecoveryLinkButton(
                            text = "Не получается восстановить?",
                            enabled = !isSubmitting,
                            onClick = {
                                step = PasswordRecoveryStep.Support
                                message = null
                            }
                        )
                    }
                    PasswordRecoveryStep.Password -> {
                        // After a successful change, the only action left is the return button;
                        // the form is no longer composed.
                        if (isPasswordChanged) {
                            RecoveryPrimaryButton(
                                text = "Вернуться ко входу",
                                loadingText = "",
                                loading = false,
                                onClick = { onPasswordChanged("") }
                            )
                        } else {
                            // The prompt shows only when more than one contract is returned, but
                            // an option row is drawn even for a single user.
                            if (recoveryUsers.size > 1) {
                                Text(
                                    text = "Выберите договор",
                                    style = MaterialTheme.typography.body2,
                                    modifier = fieldWidth,
                                    color = pinMutedInk
                                )
                            }
                            // Selection is by id: the row whose id equals selectedUserId is
                            // marked, and a click stores that row's id.
                            recoveryUsers.forEach { user ->
                                RecoveryUserOption(
                                    user = user,
                                    selected = selectedUserId == user.id,
                                    enabled = !isSubmitting,
                                    onClick = { selectedUserId = user.id }
                                )
                            }
                            OutlinedTextField(
                                value = password,
                                onValueChange = {
                                    password = it
                                    message = null
                                },
                                label = { Text("Новый пароль") },
                                leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                                singleLine = true,
                                enabled = !isSubmitting,
                                modifier = fieldWidth,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                colors = textFieldColors
                            )
                            OutlinedTextField(
                                value = passwordConfirm,
                                onValueChange = {
                                    passwordConfirm = it
                                    message = null
                                },
                                label = { Text("Повторите пароль") },
                                leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                                singleLine = true,
                                enabled = !isSubmitting,
                                modifier = fieldWidth,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                colors = textFieldColors
                            )
                            // resetPassword gets the recovery id and token, the chosen user id and
                            // both passwords; matching rules live there.
                            RecoveryPrimaryButton(
                                text = "Сменить пароль",
                                loadingText = "Сохраняем...",
                                loading = isSubmitting,
                                onClick = {
                                    resetPassword(
                                        scope = scope,
                                        selectedUserId = selectedUserIdState,
                                        message = messageState,
                                        messageIsError = messageIsErrorState,
                                        password = passwordState,
                                        passwordConfirm = passwordConfirmState,
                                        isSubmitting = isSubmittingState,
                                        client = apiClient,
                                        baseUrl = baseUrl,
                                        recoveryId = recoveryIdState,
                                        recoveryToken = recoveryTokenState,
                                        isPasswordChanged = isPasswordChangedState
                                    )
                                }
                            )
                        }
                    }
                }
                // Always shown below the step content and disabled only while a request runs.
                RecoveryLinkButton(
                    text = "Вернуться ко входу",
                    enabled = !isSubmitting,
                    onClick = onBackToLogin
                )
            }

        }
    }
}

/**
 * Square-cornered-by-18dp keypad button of fixed 72dp height that shows key.number, with flat
 * elevation in both states.
 */
@Composable
fun PinNumberButton(
    key: PinDigitKey,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(18.dp)
    Button(
        onClick = onClick,
        modifier = modifier
            .height(72.dp)
            .border(1.dp, pinBorder, shape),
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = pinPanel,
            contentColor = pinInk,
            disabledBackgroundColor = pinPanel.copy(alpha = 0.55f),
            disabledContentColor = pinInk.copy(alpha = 0.34f)
        ),
        contentPadding = PaddingValues(0.dp),
        enabled = enabled,
        elevation = ButtonDefaults.elevation(defaultElevation = 0.dp, pressedElevation = 0.dp)
    ) {
        // Line height is set just above the font size, so the digit stays vertically centered.
        Text(
            text = key.number,
            fontSize = 34.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 36.sp
        )
    }
}

/**
 * Vertical gradient from pinPageBase at the top through two fixed colors to the bottom.
 */
fun pinBackgroundBrush(): Brush =
    Brush.verticalGradient(
        listOf(
            pinPageBase,
            Color(0xFFF8FAFB),
            Color(0xFFEFF4F7)
        )
    )

/**
 * Picks a greeting from the device's current hour in the default time zone.
 */
fun pinGreeting(): String {
    val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
    // Ranges are inclusive: 11 is morning, 12 is day, 22 is evening, and 23 through 4 fall to
    // night.
    return when (hour) {
        in 5..11 -> "Доброе утро"
        in 12..17 -> "Добрый день"
        in 18..22 -> "Добрый вечер"
        else -> "Доброй ночи"
    }
}

/**
 * Sign-in logo drawn at a fixed 252 by 153dp, not scaled to the screen width.
 */
@Composable
fun AuthLogo() {
    Image(
        painter = painterResource(id = R.drawable.logo_zelenaya_app),
        contentDescription = "Синий парус",
        modifier = Modifier
            .width(252.dp)
            .height(153.dp)
    )
}

/**
 * Writes s into the holder; the also block only passes s through and its result is dropped.
 */
private fun cabinetRootLambda1(schedule: MutableState<String>, s: String) {
    s.also {
        schedule.value = it
    }
}

/**
 * Replaces the holder's value with s.
 */
private fun cabinetRootLambda3(p: MutableState<String>, s: String) {
    p.value = s
}

/**
 * Stores the given string; also returns it unchanged, and that result is not used.
 */
private fun cabinetRootLambda5(p: MutableState<String>, user: String) {
    user.also {
        p.value = user
    }
}

/**
 * Same assignment as above; the also wrapper has no effect on the result.
 */
private fun cabinetRootLambda7(p: MutableState<String>, p1: String) {
    p1.also {
        p.value = p1
    }
}

/**
 * Replaces the holder's value with s.
 */
private fun cabinetRootLambda9(q: MutableState<String>, s: String) {
    q.value = s
}

/**
 * Replaces the holder's value with s.
 */
private fun cabinetRootLambda11(p: MutableState<String>, s: String) {
    p.value = s
}

/**
 * Takes a non-null user holder, unlike the nullable user state in CabinetRoot.
 */
private fun cabinetRootLambda14(cu: MutableState<CabinetUser>, it: CabinetUser) {
    cu.value = it
}

/**
 * Replaces the holder's value with s.
 */
private fun cabinetRootLambda32(p: MutableState<String>, s: String) {
    p.value = s
}

/**
 * Replaces the holder's value with s.
 */
private fun cabinetRootLambda35(p: MutableState<String>, s: String) {
    p.value = s
}

/**
 * Sets the step holder to step1; writing the holder recomposes the recovery screen on that step.
 */
private fun passwordRecoveryScreenLambda57(step: MutableState<PasswordRecoveryStep>, step1: PasswordRecoveryStep) {
    step1.also {
        step.value = step1
    }
}

/**
 * Replaces the holder's value with s.
 */
private fun passwordRecoveryScreenLambda59(p: MutableState<String>, s: String) {
    p.value = s
}

/**
 * Replaces the holder's value with s.
 */
private fun passwordRecoveryScreenLambda61(p: MutableState<String>, s: String) {
    p.value = s
}

/**
 * Replaces the holder's value with s.
 */
private fun passwordRecoveryScreenLambda65(p: MutableState<String>, s: String) {
    p.value = s
}

/**
 * Replaces the holder's value with s.
 */
private fun passwordRecoveryScreenLambda69(q: MutableState<String>, s: String) {
    q.value = s
}

/**
 * Replaces the holder's value with s.
 */
private fun passwordRecoveryScreenLambda71(p: MutableState<String>, s: String) {
    p.value = s
}

/**
 * Replaces the holder's value with s.
 */
private fun passwordRecoveryScreenLambda73(p: MutableState<String>, s: String) {
    p.value = s
}

/**
 * Replaces the holder's value with s.
 */
private fun passwordRecoveryScreenLambda77(p: MutableState<String>, s: String) {
    p.value = s
}

/**
 * Replaces the whole list; an empty list leaves no contract options to draw.
 */
private fun passwordRecoveryScreenLambda86(users: MutableState<List<PasswordRecoveryUser>>, list: List<PasswordRecoveryUser>) {
    users.value = list
}

/**
 * Stores the full TextFieldValue, so selection and composition change along with the text.
 */
private fun passwordRecoveryScreenLambda89(search: MutableState<TextFieldValue>, value: TextFieldValue) {
    value.also {
        search.value = value
    }
}
