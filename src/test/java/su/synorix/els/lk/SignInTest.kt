/*
 * Covers the start-up and authentication flows of MainActivity against the portal stand. These
 * include routing by stored session, login, PIN setup and unlock, and biometrics through
 * Robolectric's biometric shadows. They also include password recovery, logout, 401 handling with
 * and without a mobile session, blocked users, the exit dialog and update prompts. relaunch
 * recreates the activity, so start-up routing runs again with whatever session, PIN and stand
 * state the test prepared first. Assertions combine visible text with the stand's records of
 * devices, requests, passwords and support requests.
 */
package su.synorix.els.lk

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.MobileTokenStore
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.BLOCKED_LOGIN
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.BLOCKED_PASSWORD
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.BLOCK_MESSAGE
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.DEMO_LOGIN
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.DEMO_PASSWORD

// Jobs 1-13: start, sign-in, PIN, biometrics, recovery, logout, session refresh, blocking, exit, update.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SignInTest {
    @get:Rule(order = 0)
    val portal = PortalRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val stand get() = portal.stand

    /**
     * Taps each digit as a keypad button whose text is that digit.
     */
    private fun enterPin(pin: String) = pin.forEach { rule.onNodeWithText(it.toString()).performClick() }

    /**
     * Recreating the activity reruns start-up routing, while app storage and the stand keep their
     * state.
     */
    private fun relaunch() = rule.activityRule.scenario.recreate()

    /**
     * The shadow of the activity's BiometricManager, through which a test sets what the device
     * reports about biometrics.
     */
    private fun sensor() = Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java))

    private fun openRecovery() = rule.waitForText("Забыли пароль?").performClick()

    @Test
    fun startUpRoutesBySessionAndReportsNoNetwork() {
        // A first start with no session lands on the login screen.
        rule.waitForText("Вход")
        signIn(rule)
        relaunch()
        // A session signed in without a PIN asks for a PIN after the relaunch.
        rule.waitForText("Создайте PIN")
        // With the stand stopped, start-up reports the network problem and, once that is
        // dismissed, falls back to login.
        stand.stop()
        relaunch()
        rule.waitForText("Неполадки с интернетом")
        rule.onNodeWithText("Понятно").performClick()
        rule.waitForText("Вход")
        assertTrue(rule.onAllNodesWithText("Неполадки с интернетом").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun loginRefusesBlankAndWrongPasswordThenRegistersDevice() {
        // Submitting empty fields is refused with the blank-field message before the
        // wrong-password case is tried.
        rule.waitForText("Войти").performClick()
        rule.waitForText("Введите логин и пароль.")
        rule.submitLogin(DEMO_LOGIN, "wrong-pass")
        rule.waitForText("Неверный логин или пароль.")
        rule.submitLogin(DEMO_LOGIN, DEMO_PASSWORD)
        rule.waitForText("Создайте PIN")
        // The device id the app stores locally must be registered with the stand for the demo
        // login.
        assertTrue(MobileTokenStore(rule.activity).deviceId() in stand.devices(DEMO_LOGIN))
    }

    @Test
    fun pinSetupRefusesMismatchThenOpensCabinet() {
        rule.submitLogin(DEMO_LOGIN, DEMO_PASSWORD)
        rule.waitForText("Создайте PIN")
        enterPin("12345")
        rule.waitForText("Повторите PIN")
        enterPin("54321")
        rule.waitForText("PIN-коды не совпадают.")
        // After the mismatch, the repeat step accepts a second try that matches 12345, and the
        // cabinet opens.
        enterPin("12345")
        rule.waitForText("Главная")
    }

    @Test
    fun pinUnlocksAfterRelaunchAndWrongPinIsRefused() {
        signInWithPin(rule)
        relaunch()
        rule.waitForText("Подтвердите биометрию или введите PIN")
        // A wrong PIN is refused on the unlock screen, and the right one then opens the cabinet.
        enterPin("11111")
        rule.waitForText("Неверный PIN.")
        enterPin("12345")
        rule.waitForText("Главная")
    }

    @Test
    fun unlockWithoutServerSessionRefreshesTheMobileSession() {
        signInWithPin(rule)
        // Dropping only the local session forces the unlock to obtain a new one, which shows up as
        // a refresh request.
        CabinetApiClient(rule.activity).clearLocalSession()
        relaunch()
        rule.waitForText("Подтвердите биометрию или введите PIN")
        enterPin("12345")
        rule.waitForText("Главная")
        assertTrue("POST api/mobile/refresh.php" in stand.requests())
    }

    @Test
    fun biometricUnlockOpensCabinet() {
        signInWithPin(rule)
        relaunch()
        // The prompt appears asynchronously after the relaunch, so the test waits until it exists
        // before completing it.
        rule.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForText("Главная")
    }

    @Test
    fun biometricUnavailableCasesGiveTheirMessages() {
        signInWithPin(rule)
        // No biometric hardware is reported at the relaunch. Enrolment is then reported as
        // missing, and tapping the biometric button shows that message instead.
        sensor().setCanAuthenticate(false)
        relaunch()
        rule.waitForText("На устройстве нет биометрического датчика.")
        sensor().setCanAuthenticate(true)
        sensor().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        rule.onNodeWithContentDescription("Биометрия").performClick()
        rule.waitForText("Сначала настройте отпечаток, лицо или код блокировки в Android.")
    }

    @Test
    fun cannotSignInForgetsThePinAndTheLoginOffersANewOne() {
        signInWithPin(rule)
        relaunch()
        // The button's label spans two lines, so the matched text includes the line break.
        rule.waitForText("Не могу\nвойти").performClick()
        // Logging in again asks for a new PIN, which shows the old one was forgotten.
        rule.submitLogin(DEMO_LOGIN, DEMO_PASSWORD)
        rule.waitForText("Создайте PIN")
    }

    @Test
    fun passwordRecoverySetsNewPasswordThatSignsIn() {
        openRecovery()
        rule.waitForText("Телефон").performTextInput("9123456789")
        rule.onNodeWithText("Получить код").performClick()
        // The stand exposes the code it issued, so the test enters the real one.
        rule.waitForText("Код").performTextInput(stand.recoveryCode()!!)
        rule.onNodeWithText("Проверить").performClick()
        rule.waitForText("Новый пароль").performTextInput("new-pass-2024")
        rule.onNodeWithText("Повторите пароль").performTextInput("new-pass-2024")
        rule.onNodeWithText("Сменить пароль").performClick()
        rule.waitForText("Пароль изменён. Теперь можно войти.")
        rule.onAllNodesWithText("Вернуться ко входу")[0].performClick()
        signIn(rule, DEMO_LOGIN, "new-pass-2024")
        assertEquals("new-pass-2024", stand.password(DEMO_LOGIN))
    }

    @Test
    fun passwordRecoveryRefusesWrongCodeShortAndMismatchedPassword() {
        openRecovery()
        // Text input appends, so the refused 9123 becomes 9123456789 after the second input.
        rule.waitForText("Телефон").performTextInput("9123")
        rule.onNodeWithText("Получить код").performClick()
        rule.waitForText("Введите телефон в формате +7 (xxx) xxx xxxx.")
        rule.onNodeWithText("Телефон").performTextInput("456789")
        rule.onNodeWithText("Получить код").performClick()
        rule.waitForText("Код")
        val code = stand.recoveryCode()!!
        // Picks a four-digit code that is certain to differ from the issued one.
        rule.onNodeWithText("Код").performTextInput(if (code == "0000") "1111" else "0000")
        rule.onNodeWithText("Проверить").performClick()
        rule.waitForText("Неверный код. Введите последние 4 цифры номера звонка.")
        rule.onNodeWithText("Код").performTextClearance()
        rule.onNodeWithText("Код").performTextInput(code)
        rule.onNodeWithText("Проверить").performClick()
        // "short" is refused for length; appending "-enough" makes "short-enough", 12 characters,
        // which then fails only on the confirmation.
        rule.waitForText("Новый пароль").performTextInput("short")
        rule.onNodeWithText("Сменить пароль").performClick()
        rule.waitForText("Пароль должен быть не короче 8 символов.")
        rule.onNodeWithText("Новый пароль").performTextInput("-enough")
        rule.onNodeWithText("Повторите пароль").performTextInput("other-pass")
        rule.onNodeWithText("Сменить пароль").performClick()
        rule.waitForText("Пароль и подтверждение не совпадают.")
        // None of the refusals changed the stored password.
        assertEquals(DEMO_PASSWORD, stand.password(DEMO_LOGIN))
    }

    @Test
    fun recoverySupportRequestIsSent() {
        openRecovery()
        rule.waitForText("Написать в поддержку").performClick()
        rule.waitForText("Телефон").performTextInput("9123456789")
        rule.onNodeWithText("Комментарий").performTextInput("Не поступает звонок")
        rule.onNodeWithText("Отправить").performClick()
        rule.waitForText("Отправлено")
        // Exactly one recorded support request must end with the comment after a "|" separator.
        assertEquals(1, stand.supportRequests().count { it.endsWith("|Не поступает звонок") })
    }

    @Test
    fun logoutRevokesDeviceAndForgetsThePin() {
        signInWithPin(rule)
        val deviceId = MobileTokenStore(rule.activity).deviceId()
        rule.onNodeWithContentDescription("Настройки профиля").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the first scrollable container until "Выйти" is composed and reachable.
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Выйти"))
        rule.onNodeWithText("Выйти").performClick()
        rule.waitForText("Вход")
        // Logout must revoke the device on the portal, and the relaunch must land on login rather
        // than the PIN unlock.
        assertFalse(deviceId in stand.devices(DEMO_LOGIN))
        relaunch()
        rule.waitForText("Вход")
    }

    @Test
    fun unauthorizedCallRefreshesTheSessionAndRetries() {
        // The first version check fails with 401; the PIN session lets the app refresh and then
        // repeat that check.
        stand.failNext("api/mobile/version.php", 401, "Требуется авторизация.")
        signInWithPin(rule)
        // Two GETs of version.php mean one retry; the refresh must come between the first and the
        // last of them.
        rule.waitUntil(10_000) { stand.requests().count { it == "GET api/mobile/version.php" } == 2 }
        val calls = stand.requests()
        assertTrue(calls.indexOf("POST api/mobile/refresh.php") in calls.indexOf("GET api/mobile/version.php")..calls.lastIndexOf("GET api/mobile/version.php"))
        rule.waitForText("Главная")
    }

    @Test
    fun unauthorizedCallWithoutMobileSessionAsksToSignInAgain() {
        stand.failNext("api/mobile/version.php", 401, "Требуется авторизация.")
        rule.submitLogin(DEMO_LOGIN, DEMO_PASSWORD)
        // Without a PIN there is no mobile session, so the 401 on the version check cannot be
        // refreshed, and the app returns to login with its message.
        rule.waitForText("Позже").performClick()
        rule.waitForText("Требуется авторизация. Войдите снова.")
        rule.waitForText("Вход")
    }

    @Test
    fun blockedUserIsSignedOutWithThePortalText() {
        rule.submitLogin(BLOCKED_LOGIN, BLOCKED_PASSWORD)
        // The portal's block text is shown as given, and then the app returns to login.
        rule.waitForText(BLOCK_MESSAGE)
        rule.waitForText("Вход")
    }

    @Test
    fun userBlockedSinceLastStartIsSignedOutAtStart() {
        signIn(rule)
        // Blocking after sign-in is picked up by the check at the next start.
        stand.setAccessBlocked(DEMO_LOGIN, true)
        relaunch()
        rule.waitForText(BLOCK_MESSAGE)
        rule.waitForText("Вход")
    }

    @Test
    fun backAsksBeforeLeavingTheApp() {
        rule.waitForText("Вход")
        // Back is sent on the UI thread through the activity's dispatcher, as a system back press
        // would be.
        val back = { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        back()
        rule.waitForText("Выход из приложения")
        rule.onNodeWithText("Отмена").performClick()
        rule.waitForIdle()
        // Cancelling keeps the task in front; confirming with "Выйти" later moves it to the back.
        assertFalse(shadowOf(rule.activity).isTaskMovedToBack)
        back()
        rule.waitForText("Выйти").performClick()
        rule.waitForIdle()
        assertTrue(shadowOf(rule.activity).isTaskMovedToBack)
    }

    @Test
    fun softUpdateDialogCanBePutOff() {
        // The stand reports an optional update, which offers "Позже" and closes when it is chosen.
        stand.setAppUpdate("optional")
        signIn(rule)
        rule.waitForText("Доступно обновление")
        rule.onNodeWithText("Позже").performClick()
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText("Доступно обновление").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun blockingUpdateDialogOpensTheStore() {
        stand.setAppUpdate("required")
        signIn(rule)
        rule.waitForText("Требуется обновление")
        // A required update offers no "Позже"; "Обновить" starts an ACTION_VIEW intent for the
        // store page.
        assertTrue(rule.onAllNodesWithText("Позже").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Обновить").performClick()
        val opened = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://store.example/apps/"))
    }
}
