package su.synorix.els.lk

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import keystore.AndroidKeyStoreStandIn
import org.junit.rules.ExternalResource
import su.synorix.els.lk.stubs.portal.PortalStandIn

/**
 * Starts a fresh portal stand-in (and installs the key store stand-in) before the activity starts;
 * give it a lower rule order than the compose rule: `@get:Rule(order = 0) val portal = PortalRule()`.
 */
class PortalRule : ExternalResource() {
    lateinit var stand: PortalStandIn
        private set

    override fun before() {
        AndroidKeyStoreStandIn.install()
        stand = PortalStandIn.start()
    }

    // The stand-in may already be stopped by a test that takes the network away.
    override fun after() {
        runCatching { stand.stop() }
    }
}

typealias MainRule = AndroidComposeTestRule<*, *>

/** Waits (network calls run off the main thread) until [text] is shown, and returns its node. */
fun MainRule.waitForText(text: String, timeoutMillis: Long = 10_000): SemanticsNodeInteraction {
    try {
        // Sends pending state changes each round, as the dispatcher may not after earlier tests.
        waitUntil(timeoutMillis) { Snapshot.sendApplyNotifications(); onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; the screen:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }
    return onAllNodesWithText(text)[0]
}

/** Waits out a reply that the stand-in holds back for [millis] (delayNext), so a late reply has had its turn. */
fun MainRule.waitPastLateReply(millis: Long = 2_500) {
    Thread.sleep(millis)
    repeat(3) { Snapshot.sendApplyNotifications(); waitForIdle() }
}

/** Fills login and password on the login screen and taps "Войти"; the PIN setup is next. */
fun MainRule.submitLogin(login: String, password: String) {
    waitForText("Логин").performTextReplacement(login)
    onNodeWithText("Пароль").performTextReplacement(password)
    onNodeWithText("Войти").performClick()
}

/** Signs in as a user does and skips the PIN setup with "Позже", so the cabinet shows. */
fun signIn(rule: MainRule, login: String = PortalStandIn.DEMO_LOGIN, password: String = PortalStandIn.DEMO_PASSWORD) {
    rule.submitLogin(login, password)
    rule.waitForText("Позже").performClick()
    rule.waitForText("Главная")
}

/** Signs in and sets the PIN 12345, so the mobile session is kept and a 401 can be refreshed. */
fun signInWithPin(rule: MainRule) {
    rule.submitLogin(PortalStandIn.DEMO_LOGIN, PortalStandIn.DEMO_PASSWORD)
    rule.waitForText("Создайте PIN")
    repeat(2) { "12345".forEach { rule.onNodeWithText(it.toString()).performClick() } }
    rule.waitForText("Главная")
}
