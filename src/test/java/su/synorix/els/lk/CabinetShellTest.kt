/*
 * Robolectric UI tests that drive MainActivity against the test portal held by PortalRule,
 * covering tab and top-bar navigation, push-notification taps, push-token upload retries, the
 * dashboard summary, the account notice, the promised payment and tariff change. The portal rule
 * has order 0 and the compose rule order 1, so the portal is up before the activity launches. Each
 * test signs in with signIn or signInWithPin and acts through the semantics tree. It then checks
 * the screen text, or the portal's request log and state through stand. Failures are set up with
 * failNext before the action that should meet them.
 */
package su.synorix.els.lk

import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import su.synorix.els.lk.stubs.fcm.ShadowFirebaseMessaging
import su.synorix.els.lk.stubs.portal.PortalStandIn
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.DEMO_CONTRACT
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.DEMO_LOGIN
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.DEMO_NAME

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp", shadows = [ShadowFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"])
class CabinetShellTest {
    @get:Rule(order = 0)
    val portal = PortalRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads PortalRule's current stand instead of one captured when the test
     * object was built.
     */
    private val stand get() = portal.stand

    // What Android does at process start from the manifest: Robolectric creates providers only on use.
    @Before
    fun startFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "su.synorix.els.lk.firebaseinitprovider")
    }

    // Sends the pending state changes each round: after earlier tests in the same sandbox the
    // dispatcher that normally sends them may no longer run.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { Snapshot.sendApplyNotifications(); condition() }

    /**
     * Counts log entries that end in a space plus the path, so any HTTP method matches: "GET
     * api/payments/list.php" counts for "api/payments/list.php".
     */
    private fun calls(path: String) = stand.requests().count { it.endsWith(" $path") }

    // Sets up a PIN, which keeps the mobile session for the silent refresh ("Позже" drops it).
    private fun tab(title: String) = rule.onNode(hasText(title) and isSelectable())

    /**
     * Leaving out selectable nodes keeps the tabs out of the match, so a button whose description
     * equals a tab title, such as "Сообщения", still resolves to one node.
     */
    private fun topBarButton(description: String) = rule.onNode(hasContentDescription(description) and hasClickAction() and !isSelectable())

    private fun scrollTo(text: String) {
        // Waits until some scrollable container exists. onNode below fails if there is none, and
        // also fails if there is more than one.
        waitFor { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    }

    /**
     * Matches on a substring, so text inside a longer label counts; it returns false instead of
     * failing when nothing matches.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the first matching node once one appears, so callers can click it straight away.
     */
    private fun waitShown(text: String) = waitFor { shows(text) }.let { rule.onAllNodesWithText(text, substring = true)[0] }

    // What the system does when a push tap reaches the running singleTop activity.
    private fun newIntent(intent: Intent) {
        // onNewIntent is protected, so it is reached by reflection and invoked on the running
        // activity.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(rule.activity, intent)
    }

    // Between the failed and the repeated token upload the app makes the call [between].
    private fun assertUploadRetriedAfter(between: String) {
        // Waiting for the final stored token first means both uploads are already in the log
        // before it is read.
        waitFor { ShadowFirebaseMessaging.TOKEN in stand.pushTokens().values }
        val log = stand.requests()
        val first = log.indexOf("POST api/mobile/push-token.php")
        val second = log.lastIndexOf("POST api/mobile/push-token.php")
        // Passes only if there were two uploads, first before last, and the expected call sits
        // between them.
        assertTrue(first < second && between in log.subList(first, second))
    }

    // The unread "Ответ по заявке" note, found from the seeded read-and-archived note four after it.
    private fun supportNoteId() = (1001..9999).first { stand.isRead(it) && stand.isArchived(it) } - 4

    // A copy of the launch intent, so the test's activity scenario still recognises the activity.
    private fun pushTap(id: Int, action: String) = Intent(rule.activity.intent)
        .putExtra("notification_id", id.toString())
        .putExtra("action_type", action)

    @Test
    fun tabsAndTopBarButtonsShowTheirSectionsAndTheBadgeShowsTheUnreadCount() {
        // The badge must show the portal's unread count for the demo login before any tab is used.
        signIn(rule)
        rule.waitForText(stand.unreadCount(DEMO_LOGIN).toString())
        // For each pair, clicking the tab must select it and cause at least one request to that
        // list endpoint.
        mapOf(
            "Платежи" to "api/payments/list.php",
            "Поддержка" to "api/support/list.php",
            "Расходы" to "api/expenses/list.php",
            "Профиль" to "api/profile/sessions.php",
            "Сообщения" to "api/notifications/list.php",
        ).forEach { (title, path) ->
            tab(title).performClick()
            tab(title).assertIsSelected()
            waitFor { calls(path) > 0 }
        }
        // Оплата is only checked for selection; no endpoint is expected for it.
        tab("Оплата").performClick()
        tab("Оплата").assertIsSelected()
        tab("Главная").performClick()
        // The top-bar buttons are pressed after returning to Главная, and each one must select its
        // matching tab.
        topBarButton("Настройки профиля").performClick()
        tab("Профиль").assertIsSelected()
        topBarButton("Сообщения").performClick()
        tab("Сообщения").assertIsSelected()
        // The top-bar payment button leads to the Платежи tab, not to Оплата.
        topBarButton("Оплата").performClick()
        tab("Платежи").assertIsSelected()
    }

    @Test
    fun pushTapWhileLockedOpensItsSectionAfterSignInAndMarksTheNotificationRead() {
        // The id is taken and the tap delivered before sign-in, while the app is still locked.
        val id = supportNoteId()
        newIntent(pushTap(id, "open_support"))
        signIn(rule)
        tab("Поддержка").assertIsSelected()
        waitFor { stand.isRead(id) }
        // The seeded unread count is three, so reading this note should leave "2" on screen.
        rule.waitForText("2")
    }

    @Test
    fun pushTapInTheCabinetSwitchesSection() {
        signIn(rule)
        val id = supportNoteId()
        // The same note, but this tap arrives after sign-in, so the section must switch inside the
        // running cabinet.
        newIntent(pushTap(id, "open_expenses"))
        waitFor { stand.isRead(id) }
        tab("Расходы").assertIsSelected()
    }

    @Test
    fun pushTokenReachesThePortal() {
        signIn(rule)
        // ShadowFirebaseMessaging hands out TOKEN; the test passes once the portal has stored it
        // under any key.
        waitFor { ShadowFirebaseMessaging.TOKEN in stand.pushTokens().values }
    }

    @Test
    fun pushTokenUploadAsksForStatusAfterCsrfFailure() {
        // The first upload gets 419 with code CSRF, and a status request must come before the
        // upload is repeated.
        stand.failNext("api/mobile/push-token.php", 419, "CSRF")
        signIn(rule)
        assertUploadRetriedAfter("GET api/auth/status.php")
    }

    @Test
    fun pushTokenUploadRefreshesTheSessionAfter401() {
        // The first upload gets 401, and the mobile refresh call must come before the upload is
        // repeated.
        stand.failNext("api/mobile/push-token.php", 401, "Нет сессии")
        signInWithPin(rule)
        assertUploadRetriedAfter("POST api/mobile/refresh.php")
    }

    @Test
    fun dashboardShowsTheSummaryAndRefreshesOnPull() {
        signIn(rule)
        rule.waitForText(DEMO_NAME)
        assertTrue(shows(DEMO_CONTRACT))
        // Each scrollTo fails if no node contains the text, so together these check that the
        // tariff, the payments block, the "Местные" item, the amount and the ticket number all
        // render.
        scrollTo(stand.currentTariff(DEMO_LOGIN))
        scrollTo("Платежи и списания")
        scrollTo("Местные")
        scrollTo("45,50 ₽")
        scrollTo("112401")
        val before = calls("api/dashboard/summary.php")
        // Scrolls back up to the name first, so the swipe that follows starts at the top of the
        // list and works as a pull-to-refresh.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(DEMO_NAME))
        rule.onNode(hasScrollToNodeAction()).performTouchInput { swipeDown() }
        waitFor { calls("api/dashboard/summary.php") > before }
    }

    @Test
    fun dashboardRetriesAfterSessionRefreshAndOffersRetryOnFailure() {
        // The first summary load answers 401; the name still appearing shows the app refreshed the
        // session and loaded again.
        stand.failNext("api/dashboard/summary.php", 401, "Нет сессии")
        signInWithPin(rule)
        rule.waitForText(DEMO_NAME)
        assertTrue("POST api/mobile/refresh.php" in stand.requests())
        // A second failure, this time a 500 on the pull, must show its message; Повторить must
        // then load the summary and clear the message.
        stand.failNext("api/dashboard/summary.php", 500, "Сервис временно недоступен.")
        rule.onNode(hasScrollToNodeAction()).performTouchInput { swipeDown() }
        rule.waitForText("Сервис временно недоступен.")
        rule.onNodeWithText("Повторить").performClick()
        waitFor { !shows("Сервис временно недоступен.") }
    }

    @Test
    fun accountNoticeOpensItsUrlAndHides() {
        signIn(rule)
        rule.waitForText("Пополните баланс")
        rule.onNode(hasText("Оплатить") and hasClickAction()).performClick()
        // Takes the activity the app started; it must be a VIEW intent whose URL begins with the
        // portal base plus pay/form.php.
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!.startsWith(stand.baseUrl + "pay/form.php"))
        // After opening the payment page the notice must also disappear.
        waitFor { !shows("Пополните баланс") }
    }

    @Test
    fun accountNoticeHidesWhenDismissed() {
        signIn(rule)
        rule.waitForText("Пополните баланс")
        rule.onNodeWithText("Скрыть").performClick()
        waitFor { !shows("Пополните баланс") }
    }

    @Test
    fun promisedPaymentIsActivatedFromTheMetricGrid() {
        signIn(rule)
        scrollTo("Подключить")
        // The summary request count is taken before the click, so a reload after activation can be
        // detected.
        val before = calls("api/dashboard/summary.php")
        rule.onNode(hasText("Подключить") and hasClickAction()).performClick()
        // The portal must record exactly one activation, for the demo login.
        waitFor { stand.promisedActivations() == listOf(DEMO_LOGIN) }
        waitShown("Обещанный платёж на")
        waitFor { calls("api/dashboard/summary.php") > before }
    }

    @Test
    fun tariffIsChangedFromTheServicesCard() {
        signIn(rule)
        scrollTo("Сменить тариф")
        rule.onNodeWithText("Сменить тариф").performClick()
        // Flow: open the change dialog, pick Домашний 300, confirm, then expect the success text
        // and the portal's stored tariff.
        waitShown("Домашний 300").performClick()
        waitShown("Вы переходите")
        rule.onNodeWithText("Подтвердить").performClick()
        rule.waitForText("Тариф изменён на «Домашний 300».")
        assertEquals("Домашний 300", stand.currentTariff(DEMO_LOGIN))
        rule.onNodeWithText("Закрыть").performClick()
        // After the dialog closes, the services card must show the new tariff.
        scrollTo("Домашний 300")
    }
}
