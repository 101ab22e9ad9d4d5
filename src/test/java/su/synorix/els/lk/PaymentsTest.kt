/*
 * Drives the pay screen, payment history and expenses history of MainActivity end to end under
 * Robolectric, against the portal stand that PortalRule provides. Each test signs in through the
 * shared helpers, selects a tab and then acts only through the Compose semantics tree by label
 * text. Its assertions cover both the visible text and what the stand recorded: created payments,
 * promised activations and requests. Failures and slow replies are staged with failNext and
 * delayNext before the action that sends the request, so that order matters. Payment forms are
 * caught as ACTION_VIEW intents that the app starts.
 */
package su.synorix.els.lk

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import su.synorix.els.lk.stubs.fcm.ShadowFirebaseMessaging
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.DEMO_LOGIN

// The demo user of the stand-in: account 4007, balance 742.5 against 800 a month (recommended 58),
// 14 active payments a month apart (1000/800 in turn; card, online, cash in turn; every fourth from
// the second "Оплата по договору"), charges a month apart (subscription 650 and router 150), one
// "other" charge 35 days back and one one-time charge 95 days back. A tall screen keeps every card
// of a list composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp", shadows = [ShadowFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"])
class PaymentsTest {
    /**
     * Order 0 makes this the outer rule, so the portal is set up before the activity rule launches
     * MainActivity and is torn down after it.
     */
    @get:Rule(order = 0)
    val portal = PortalRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every use reads portal.stand at that moment rather than a value captured when
     * the test object is built.
     */
    private val stand get() = portal.stand

    /**
     * Every wait polls its condition for up to 10 seconds and fails the test on timeout; this is
     * how asynchronous portal replies are awaited.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    /**
     * Matches substrings across all nodes and returns false rather than throwing when nothing
     * matches, so it serves both as a wait condition and as a negative assertion.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * signInWithPin leaves a mobile session that the app can refresh from. The tab is matched as
     * selectable so that only the tab item is clicked, not other text with the same name.
     */
    private fun open(tab: String, withPin: Boolean = false) {
        if (withPin) signInWithPin(rule) else signIn(rule)
        rule.onNode(hasText(tab) and isSelectable()).performClick()
    }

    /**
     * Text fields are excluded because their label text would otherwise match too. The index picks
     * among equal labels in semantics order, as with "Все" below.
     */
    private fun button(text: String, index: Int = 0) = rule.onAllNodes(hasText(text) and hasClickAction() and !hasSetTextAction())[index]

    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    /**
     * Clearing first makes the value replace the field's contents instead of being appended; an
     * empty value just leaves the field cleared.
     */
    private fun type(label: String, value: String) = field(label).run {
        performTextClearance()
        if (value.isNotEmpty()) performTextInput(value)
    }

    /**
     * Reads the field's editable text from semantics, which is what the user sees, for example the
     * prefilled "58".
     */
    private fun amountText() = field("Сумма, ₽").fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    private fun waitText(text: String) = waitFor { shows(text) }

    // The list footer counts the rows shown against the stand-in's total.
    private fun waitShown(shown: Int, total: Int) = waitFor { shows("Показано $shown из $total") }

    /**
     * Kept across calls because nextStartedActivity removes each intent from the shadow's queue;
     * without this list, a later call would lose forms it had already drained.
     */
    private val forms = mutableListOf<Intent>()

    // The payment forms opened so far (the notification permission request also starts an activity).
    private fun openedForms(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // generateSequence stops at the first null, so this drains every activity started since
        // the previous call.
        forms += generateSequence { app.nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }
        return forms
    }

    private fun openPay(withPin: Boolean = false) {
        open("Оплата", withPin)
        // The account line appearing shows the summary has loaded before the amount field or the
        // quick amounts are used.
        waitText("Лицевой счёт 4007")
    }

    @Test
    fun payEditedAmountOpensThePortalFormAndRefusesEmptyOrZero() {
        openPay()
        rule.waitForText("Рекомендуем внести: 58 ₽")
        // The field starts with the recommended sum: 800 less the 742.5 balance is 57.5, and the
        // screen offers 58.
        assertEquals("58", amountText())
        // An empty field and then a zero must both keep the pay button disabled, before any
        // request is sent.
        type("Сумма, ₽", "")
        button("Оплатить сейчас").assertIsNotEnabled()
        type("Сумма, ₽", "0")
        button("Оплатить сейчас").assertIsNotEnabled()
        type("Сумма, ₽", "1500")
        button("Оплатить сейчас").assertIsEnabled().performClick()

        // Read from the stand; single() also fails the test if more than one payment was created.
        waitFor { stand.createdPayments().isNotEmpty() }
        val created = stand.createdPayments().single()
        assertEquals(listOf("4007", "1500"), listOf(created.accountId, created.sum))
        waitFor { openedForms().isNotEmpty() }
        // Exactly one form must open, and it must be the URL the portal returned for that payment.
        assertEquals(listOf(created.formUrl), openedForms().map { it.dataString })
    }

    @Test
    fun quickAmountIsSentAndAPortalRefusalIsShownWithoutOpeningAForm() {
        openPay()
        button("1000 ₽").performClick()
        assertEquals("1000", amountText())
        button("Оплатить сейчас").performClick()
        waitFor { stand.createdPayments().size == 1 }
        assertEquals("1000", stand.createdPayments().single().sum)
        // Drains the first form, so the counts checked below start from one.
        waitFor { openedForms().size == 1 }

        // 200000 is outside the 1 to 100 000 range in the message, so the refusal appears and
        // neither a second payment nor a second form follows.
        type("Сумма, ₽", "200000")
        button("Оплатить сейчас").performClick()
        rule.waitForText("Укажите сумму от 1 до 100 000 ₽.")
        assertEquals(1, stand.createdPayments().size)
        assertEquals(1, openedForms().size)
    }

    @Test
    fun promisedPaymentFromThePayScreenIsRetriedAfterARefreshAndTheSummaryReloaded() {
        // With a PIN the app holds a mobile session, so the staged 401 on the promised call can be
        // cured by a refresh.
        openPay(withPin = true)
        // Staged before the click, so only the request this click sends fails.
        stand.failNext("api/payment/promised.php", 401, "Нет сессии")
        button("Подключить платёж").performClick()
        waitText("Обещанный платёж на")
        rule.waitForText("Обещанный платёж уже подключён.")
        // A single activation for the demo login shows that the call succeeded once after the
        // refresh.
        assertEquals(listOf(DEMO_LOGIN), stand.promisedActivations())
        assertTrue("POST api/mobile/refresh.php" in stand.requests())
        button("Подключить платёж").assertIsNotEnabled()
    }

    @Test
    fun paymentHistoryPeriodMethodResetAndLoadMore() {
        open("Платежи")
        waitText("Показано")
        // "Все" is both a period and the first method; the period selector comes first.
        button("Все").performClick()
        // 14 payments at 10 per page: the first page shows 10, and "Показать ещё" adds the
        // remaining 4.
        waitShown(10, 14)
        button("Показать ещё").performClick()
        waitShown(14, 14)
        // Methods rotate card, online, cash, so payments 1, 4, 7, 10 and 13 are by card, which
        // gives 5 of 5.
        button("Банковская карта").performClick()
        waitShown(5, 5)
        // Clearing brings the list back to the first page of all 14.
        button("Очистить").performClick()
        waitShown(10, 14)
    }

    @Test
    fun paymentHistoryDropsANextPageThatComesAfterAFilterChange() {
        open("Платежи")
        waitText("Показано")
        button("Все").performClick()
        waitShown(10, 14)
        // The next-page request is held for 1.5 seconds, so the filter change below is sent while
        // it is still pending.
        stand.delayNext("api/payments/list.php", 1_500)
        button("Показать ещё").performClick()
        button("Банковская карта").performClick()
        waitShown(5, 5)
        // The footer must still read 5 of 5 once the held page has arrived; a stale page applied
        // over the filtered list would change that count.
        rule.waitPastLateReply()
        assertTrue(shows("Показано 5 из 5"))
    }

    @Test
    fun paymentHistorySearchAndAmountFiltersApplyOnlyWhenApplied() {
        open("Платежи")
        waitText("Показано")
        button("Все").performClick()
        waitShown(10, 14)
        // Typing alone must not filter; the 4 matches appear only after "Применить".
        type("Поиск по номеру операции", "договору")
        assertEquals(false, shows("Показано 4 из 4"))
        button("Применить").performClick()
        // "Оплата по договору" falls on every fourth payment from the second: 2, 6, 10 and 14.
        waitShown(4, 4)
        type("Поиск по номеру операции", "")
        // Amounts alternate 1000 and 800, so 7 of the 14 are 1000, and no 800 ₽ row may remain.
        type("Сумма от", "900")
        button("Применить").performClick()
        waitShown(7, 7)
        assertEquals(false, shows("800 ₽"))
        type("Сумма от", "")
        // The upper bound alone keeps the other 7 payments, the 800 ones.
        type("до", "900")
        button("Применить").performClick()
        waitShown(7, 7)
        assertEquals(false, shows("1 000 ₽"))
    }

    @Test
    fun expensesTypeAndPeriodFiltersAndResetAlsoResetsTheType() {
        open("Расходы")
        // The default period shows 5 rows: 4 periodic charges and the "other" charge from 35 days
        // back.
        waitShown(5, 5)
        button("Периодические").performClick()
        waitShown(4, 4)
        button("4 месяца").performClick()
        // Over 4 months, the two monthly charges give 8 rows.
        waitShown(8, 8)
        button("Разовые").performClick()
        // Only the one-time charge from 95 days back remains, since it falls inside the 4-month
        // period.
        waitShown(1, 1)
        rule.waitForText("Выезд мастера")
        button("Очистить").performClick()
        // 10 is the 8 periodic charges plus the other and the one-time charge, so after the reset
        // the type no longer narrows the list.
        waitShown(10, 10)
    }

    @Test
    fun expensesLoadTheNextPage() {
        // 60 added expenses on top of the demo's 5 give 65, with a first page of 50.
        stand.addExpenses(DEMO_LOGIN, 60)
        open("Расходы")
        waitShown(50, 65)
        // performScrollTo brings the button at the end of the long list into view before it is
        // clicked.
        button("Показать ещё").performScrollTo().performClick()
        waitShown(65, 65)
    }

    @Test
    fun expensesDropANextPageThatComesAfterAFilterChange() {
        stand.addExpenses(DEMO_LOGIN, 60)
        open("Расходы")
        waitShown(50, 65)
        stand.delayNext("api/expenses/list.php", 1_500)
        button("Показать ещё").performScrollTo().performClick()
        // The list was scrolled to its end, so it is scrolled back until the type chip can be
        // clicked.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Периодические"))
        button("Периодические").performClick()
        waitShown(4, 4)
        rule.waitPastLateReply()
        assertTrue(shows("Показано 4 из 4"))
    }

    @Test
    fun expensesSearchAndAmountFiltersAndAFailedReloadIsRetried() {
        open("Расходы")
        waitShown(5, 5)
        type("Поиск по услуге, тарифу или ID", "роутер")
        button("Применить").performClick()
        // The router charge is one of the two periodic charges, and it falls twice in the default
        // period.
        waitShown(2, 2)
        type("Поиск по услуге, тарифу или ID", "")
        type("Сумма от", "100")
        type("до", "700")
        button("Применить").performClick()
        // 100 to 700 keeps both 650 subscriptions and both 150 router charges.
        waitShown(4, 4)

        // The refresh fails once with 500 and the portal's message is shown. "Повторить" asks
        // again, and the filters applied earlier still give 4 of 4.
        stand.failNext("api/expenses/list.php", 500, "Расходы недоступны.")
        button("Обновить список").performClick()
        rule.waitForText("Расходы недоступны.")
        button("Повторить").performClick()
        waitFor { !shows("Расходы недоступны.") }
        waitShown(4, 4)
    }
}
