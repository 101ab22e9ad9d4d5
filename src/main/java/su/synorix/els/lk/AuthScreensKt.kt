package su.synorix.els.lk

import androidx.compose.runtime.Composable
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
import su.synorix.els.lk.data.MobileTokenStore

@Composable
private fun CabinetRoot() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = remember { CabinetApiClient() }
    val store = remember(context) { MobileTokenStore(context) }
    var baseUrl by rememberSaveable { mutableStateOf("") }
    var baseUrlInput by rememberSaveable { mutableStateOf("") }
    var loginInput by rememberSaveable { mutableStateOf("") }
    var passwordInput by rememberSaveable { mutableStateOf("") }
    var phoneInput by rememberSaveable { mutableStateOf("") }
    var unlockPin by rememberSaveable { mutableStateOf("") }
    // Held with remember rather than rememberSaveable, so it is lost when the activity is
    // recreated, unlike the saveable flags.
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
    var showNetworkDialog by remember { mutableStateOf(false) }

    // Falls back to the default notice when the server sent no text.
    fun convergentMtsBlockedText(text: String): String =
        text.ifBlank {
            "Доступ к Личному кабинету «Пример» для пользователей конвергентных тарифов МТС закрыт. Для управления услугами воспользуйтесь Личным кабинетом клиента МТС."
        }

    // Clears both the client and the stored session, so no token survives the block. Unlike
    // requirePasswordLogin, this also resets isConvergent.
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
        message = convergentMtsBlockedText(text)
        localAuthMessage = null
        isConvergent = false
        isSubmitting = false
    }

    fun completeLocalUnlock() {
        if (needsMobileRefresh) {
            val session = store.session(baseUrl)
            // With no stored session there is nothing to refresh, so only password login is left.
            if (session == null) {
                store.clearSession()
                user = null
                needsMobileRefresh = false
                message = "Мобильный вход недоступен. Войдите по паролю."
                localAuthMessage = null
                return
            }
            isSubmitting = true
            scope.launch {
                // Unlocking waits for the server refresh, so the screen opens only after a
                // successful response, never on the PIN alone.
                when (val refreshed = client.refreshMobileSession(session.baseUrl, session.deviceId, session.refreshToken)) {
                    is ApiResult.Success -> {
                        // A response without a user keeps the user already stored with the
                        // session.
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
                        // needsMobileRefresh stays true here, so the next unlock attempt retries
                        // the refresh instead of opening locally.
                        if (refreshed.isNetworkError) {
                            // A network error keeps the stored session.
                            unlockPin = ""
                            showNetworkDialog = true
                            localAuthMessage = null
                            isSubmitting = false
                            // This skips the shared reset below, so isSubmitting is cleared just
                            // above.
                            return@launch
                        }
                        store.clearSession()
                        user = null
                        isUnlocked = false
                        isPinSetupPending = false
                        needsMobileRefresh = false
                        message = refreshed.message
                        localAuthMessage = null
                    }
                }
                isSubmitting = false
            }
            // Keeps the plain local unlock below from running before the refresh completes.
            return
        }
        // Without a pending refresh, a correct PIN unlocks immediately with no network call.
        unlockPin = ""
        isUnlocked = true
        localAuthMessage = null
    }

    // Same reset as closeConvergentMtsAccess, but isConvergent is left unchanged.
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
