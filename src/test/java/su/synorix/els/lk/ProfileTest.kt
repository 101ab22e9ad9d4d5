/*
 * Exercises the profile tab of MainActivity against the portal stand: contract and contact
 * display, phone and e-mail changes, password change, closing web sessions, and load failures.
 * Each test signs in without a PIN, opens the tab and waits for the contract number. It then works
 * through labelled fields and buttons, checking both the screen and the values the stand stores
 * for the demo login. Failures are staged with failNext before the action that sends the request.
 */
package su.synorix.els.lk

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import su.synorix.els.lk.stubs.fcm.ShadowFirebaseMessaging
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.DEMO_CONTRACT
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.DEMO_LOGIN
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.DEMO_NAME
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.DEMO_PASSWORD

// A tall screen keeps every card of the profile list composed, the message on top included.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp", shadows = [ShadowFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"])
class ProfileTest {
    @get:Rule(order = 0)
    val portal = PortalRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val stand get() = portal.stand

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matching selectable nodes clicks the tab item, not other text reading "Профиль".
     */
    private fun profileTab() = rule.onNode(hasText("Профиль") and isSelectable()).performClick()

    private fun openProfile() {
        signIn(rule)
        profileTab()
        rule.waitForText(DEMO_CONTRACT)
    }

    /**
     * onNode rather than onAllNodes, so every use also asserts that exactly one clickable
     * non-field node carries the label.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction() and !hasSetTextAction())

    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    private fun fieldText(label: String) = field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /**
     * Unlike the payments helper, this one always inputs the value after clearing.
     */
    private fun type(label: String, value: String) = field(label).run {
        performTextClearance()
        performTextInput(value)
    }

    @Test
    fun profileShowsContractContactsAndSessions() {
        openProfile()
        // Phone and e-mail are compared with what the stand holds for the demo login, not with
        // fixed strings.
        assertTrue(shows(stand.phone(DEMO_LOGIN)))
        assertTrue(shows(stand.email(DEMO_LOGIN)))
        // The session list is awaited on its own, because the contract text appearing does not
        // mean the sessions have arrived.
        waitFor { shows("Firefox") }
        assertTrue(shows("Этот сеанс"))
    }

    @Test
    fun phoneAndEmailChangesAreCheckedSentAndShownAfterReload() {
        openProfile()
        // The first click opens the phone editor, and the later clicks on the same button submit
        // it.
        button("Сменить телефон").performClick()
        // Six digits are refused for length, then a 10-digit number starting with 8 is refused as
        // not mobile, and only 9001234567 is accepted.
        type("Телефон", "912345")
        button("Сменить телефон").performClick()
        rule.waitForText("Введите 10 цифр номера после +7.")
        type("Телефон", "8001234567")
        button("Сменить телефон").performClick()
        rule.waitForText("Введите мобильный номер: 10 цифр после +7.")
        type("Телефон", "9001234567")
        button("Сменить телефон").performClick()
        rule.waitForText("+7 (900)-123-4567")
        // The stand keeps the number in the same formatted form that the screen shows.
        assertEquals("+7 (900)-123-4567", stand.phone(DEMO_LOGIN))

        button("Сменить e-mail").performClick()
        type("E-mail", "new.mail.example")
        button("Сменить e-mail").performClick()
        rule.waitForText("Введите корректный e-mail.")
        type("E-mail", "new@mail.example")
        button("Сменить e-mail").performClick()
        // The e-mail text field disappearing means the editor closed after an accepted change;
        // only then is the stand checked.
        waitFor { rule.onAllNodes(hasText("E-mail") and hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        assertEquals("new@mail.example", stand.email(DEMO_LOGIN))
        rule.waitForText("new@mail.example")
    }

    @Test
    fun passwordChangeNeedsTheRightCurrentPasswordAndTheNewOneSignsIn() {
        openProfile()
        type("Пароль", "wrong-pass")
        type("Новый пароль", "fresh-pass-9")
        type("Повторите пароль", "fresh-pass-9")
        button("Сменить пароль").performClick()
        rule.waitForText("Текущий пароль указан неверно.")
        // A refused change leaves the stored password untouched.
        assertEquals(DEMO_PASSWORD, stand.password(DEMO_LOGIN))

        type("Пароль", DEMO_PASSWORD)
        button("Сменить пароль").performClick()
        rule.waitForText("Пароль обновлён.")
        assertEquals("fresh-pass-9", stand.password(DEMO_LOGIN))
        // All three password fields must be emptied after a successful change.
        assertEquals(listOf("", "", ""), listOf("Пароль", "Новый пароль", "Повторите пароль").map(::fieldText))

        button("Выйти").performClick()
        rule.waitForText("Войти")
        // Signing in with the new password after logging out proves the stand now accepts it.
        signIn(rule, password = "fresh-pass-9")
    }

    @Test
    fun oneSessionAndThenAllOthersAreClosed() {
        openProfile()
        waitFor { shows("Firefox") }
        // Taken before closing, so the check below expects exactly one fewer web session.
        val web = stand.webSessions(DEMO_LOGIN)
        // The match is exact, so "Закрыть все другие сеансы" is not among these nodes; the first
        // one closes the Firefox session.
        rule.onAllNodesWithText("Закрыть")[0].performClick()
        rule.waitForText("Сеанс закрыт.")
        assertEquals(web - 1, stand.webSessions(DEMO_LOGIN))
        assertTrue(!shows("Firefox"))

        button("Закрыть все другие сеансы").performClick()
        // One other session was still open. Afterwards no single-session close button may remain.
        rule.waitForText("Закрыто сеансов: 1.")
        assertTrue(rule.onAllNodesWithText("Закрыть").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun profileLoadFailureOffersRetryAndAnUncured401ReturnsToSignIn() {
        signIn(rule)
        rule.waitForText(DEMO_NAME)
        // Staged after sign-in, so the profile tab's summary request fails rather than the one
        // made earlier.
        stand.failNext("api/dashboard/summary.php", 500, "Сервис временно недоступен.")
        profileTab()
        rule.waitForText("Сервис временно недоступен.")
        button("Повторить").performClick()
        rule.waitForText(DEMO_CONTRACT)
        assertTrue(!shows("Сервис временно недоступен."))
        // Skipping the PIN keeps no mobile session, so nothing can refresh the 401.
        stand.failNext("api/dashboard/summary.php", 401, "Нет сессии")
        // A downward swipe on the scrollable list reloads the profile, and that reload meets the
        // staged 401.
        rule.onNode(hasScrollToNodeAction()).performTouchInput { swipeDown() }
        rule.waitForText("Войти")
    }
}
