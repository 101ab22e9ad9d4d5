/*
 * Robolectric UI tests for the notifications and support sections of MainActivity, run against the
 * test portal held by PortalRule. Helpers open a section after signIn, pick clickable buttons by
 * label and position, and read the unread badge from the semantics tree. The notification tests
 * cover filters, the read, archive and read-all actions, a failed action, a late reply to an
 * earlier filter, and paging. The support tests cover the period, status and search filters,
 * comments, creation with validation, paging, and retrying a failed load. Each test compares the
 * screen with the portal's stored state for DEMO_LOGIN.
 */
package su.synorix.els.lk

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.stubs.fcm.ShadowFirebaseMessaging
import su.synorix.els.lk.stubs.portal.PortalStandIn.Companion.DEMO_LOGIN

// Jobs 23-24: notifications and support tickets. A tall screen keeps every card on it.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp", shadows = [ShadowFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"])
class NotificationsSupportTest {
    @get:Rule(order = 0)
    val portal = PortalRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val stand get() = portal.stand

    /**
     * Unlike the waitFor in CabinetShellTest, this one does not send apply notifications each
     * round, so a test that needs them calls Snapshot.sendApplyNotifications in its own condition.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(text: String) = waitFor { shows(text) }

    /**
     * The index picks among buttons that share a label, in tree order, such as the two "Все"
     * buttons used as 0 and 1; it fails when fewer exist.
     */
    private fun button(label: String, index: Int = 0) = rule.onAllNodes(hasText(label) and hasClickAction())[index]

    private fun tab(title: String) = rule.onNode(hasText(title) and isSelectable())

    // The number next to the top bar's messages button: the unread badge, or nothing.
    private fun badge() = rule.onAllNodes(hasAnySibling(hasContentDescription("Сообщения")) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }.filter { it.all(Char::isDigit) }

    /**
     * Signs in first, because the section tabs are only present inside the cabinet.
     */
    private fun open(section: String) {
        signIn(rule)
        tab(section).performClick()
    }

    /**
     * first throws if the portal has no ticket with this id.
     */
    private fun comments(ticketId: Int) = stand.tickets(DEMO_LOGIN).first { it.id == ticketId }.comments

    @Test
    fun notificationsAreFilteredReadArchivedAndAllRead() {
        open("Сообщения")
        // Read before any action; ids[0] and ids[1] are the notes that the first Прочитано and В
        // архив buttons act on below.
        val ids = stand.notificationIds(DEMO_LOGIN)
        waitShown("Вход с нового устройства")
        // The default filter hides this note; it appears only after the first "Все" is pressed.
        assertFalse(shows("Тариф подключён"))
        button("Все", 0).performClick()
        waitShown("Тариф подключён")
        button("Финансы").performClick()
        waitFor { !shows("Тариф подключён") && shows("Скоро списание") }
        button("Архив").performClick()
        waitFor { shows("Платёж зачислен") && !shows("Скоро списание") }
        button("Новые").performClick()
        button("Все", 1).performClick()
        waitShown("Вход с нового устройства")
        button("Прочитано", 0).performClick()
        // Reading one note must drop the badge from three to two and update the portal.
        waitFor { stand.isRead(ids[0]) && badge() == listOf("2") && !shows("Скоро списание") }
        button("В архив", 0).performClick()
        // Archiving must drop the badge to one and take the support note off the list.
        waitFor { stand.isArchived(ids[1]) && badge() == listOf("1") && !shows("Ответ по заявке") }
        button("Прочитать все").performClick()
        // After read-all the portal count is zero and badge() returns an empty list.
        waitFor { stand.unreadCount(DEMO_LOGIN) == 0 && badge().isEmpty() }
        waitShown("Уведомления отмечены прочитанными.")
    }

    @Test
    fun openingANotificationShowsItsSectionAndMarksItRead() {
        open("Сообщения")
        val id = stand.notificationIds(DEMO_LOGIN)[1]
        waitShown("Открыть поддержку")
        button("Открыть поддержку").performClick()
        tab("Поддержка").assertIsSelected()
        waitFor { stand.isRead(id) && badge() == listOf("2") }
        waitShown("Заявка №112401")
    }

    @Test
    fun notificationsShowAFailedAction() {
        open("Сообщения")
        waitShown("Вход с нового устройства")
        // The archive call fails with 500, so its message must show while the unread count stays 3
        // and the note stays listed.
        stand.failNext("api/notifications/archive.php", 500, "Архив недоступен.")
        button("В архив", 0).performClick()
        waitShown("Архив недоступен.")
        assertEquals(3, stand.unreadCount(DEMO_LOGIN))
        assertTrue(shows("Скоро списание"))
    }

    @Test
    fun notificationsDropALateReplyForAnEarlierFilter() {
        open("Сообщения")
        waitShown("Вход с нового устройства")
        // Holds the next list reply for 1500 ms, so the reply for "Все" comes back after the
        // request for "Новые" has been sent.
        stand.delayNext("api/notifications/list.php", 1_500)
        button("Все", 0).performClick()
        button("Новые").performClick()
        // Both loads are under way before the held reply comes back.
        waitFor { Snapshot.sendApplyNotifications(); stand.requests().count { it == "GET api/notifications/list.php" } == 3 }
        rule.waitPastLateReply()
        // The screen must still show the "Новые" result: the new-device note, without the tariff
        // note that "Все" would add.
        assertTrue(shows("Вход с нового устройства") && !shows("Тариф подключён"))
    }

    @Test
    fun notificationsLoadTheNextPage() {
        // Thirty extra notes push the seeded ones off the first page.
        stand.addNotifications(DEMO_LOGIN, 30)
        open("Сообщения")
        waitShown("Сообщение 30")
        assertFalse(shows("Скоро списание абонентской платы"))
        button("Показать ещё").performScrollTo().performClick()
        waitShown("Скоро списание абонентской платы")
    }

    @Test
    fun supportTicketsAreFilteredExpandedCommentedAndCreated() {
        open("Поддержка")
        waitShown("Заявка №112401")
        // The default period shows 112401 and 112355 but not 112001, which appears only under
        // "Год".
        assertTrue(shows("Заявка №112355") && !shows("Заявка №112001"))
        button("Год").performClick()
        waitShown("Заявка №112001")
        button("Открытые").performClick()
        waitFor { !shows("Заявка №112001") && !shows("Заявка №112355") && shows("Заявка №112401") }
        button("Все", 1).performClick()
        // Searching "сигнал" must leave 112355 and drop 112401; Сбросить brings the full list
        // back.
        rule.onNodeWithText("Номер или текст").performTextInput("сигнал")
        button("Найти").performClick()
        waitFor { shows("Заявка №112355") && !shows("Заявка №112401") }
        button("Сбросить").performClick()
        waitShown("Заявка №112401")

        button("Подробнее", 0).performClick()
        waitShown("Проверяем линию, перезагрузите роутер.")
        button("Добавить комментарий").performClick()
        rule.waitForText("Комментарий").performTextInput("Перезагрузил, не помогло.")
        button("Добавить").performClick()
        waitShown("Комментарий добавлен.")
        // The portal must store the comment as the ticket's last one, and the expanded card must
        // show it.
        assertEquals("Перезагрузил, не помогло.", comments(112401).last())
        waitShown("Перезагрузил, не помогло.")

        button("Создать обращение").performClick()
        // Sending an empty description shows a prompt, and the portal still holds three tickets.
        button("Отправить").performClick()
        waitShown("Опишите проблему подробнее.")
        assertEquals(3, stand.tickets(DEMO_LOGIN).size)
        rule.onNodeWithText("Опишите проблему").performTextInput("Не работает вторая приставка.")
        button("Отправить").performClick()
        waitShown("создана.")
        button("Закрыть").performClick()
        waitShown("Не работает вторая приставка.")
        // The new ticket must show on the list and raise the portal's count to four.
        assertEquals(4, stand.tickets(DEMO_LOGIN).size)
    }

    @Test
    fun supportLoadsTheNextPage() {
        signIn(rule)
        val client = CabinetApiClient(rule.activity)
        // Nine tickets are made straight through the API client before the tab opens, so the
        // newest, "8", leads and 112355 falls past the first page.
        runBlocking { repeat(9) { client.createSupportTicket(description = "Проверка страниц $it") } }
        tab("Поддержка").performClick()
        waitShown("Проверка страниц 8")
        assertFalse(shows("Заявка №112355"))
        button("Показать ещё").performScrollTo().performClick()
        waitShown("Заявка №112355")
        assertTrue(shows("Проверка страниц 0") && shows("Заявка №112401"))
    }

    @Test
    fun supportRetriesAFailedLoadWithItsFilters() {
        open("Поддержка")
        waitShown("Заявка №112401")
        // The load for "Год" fails; Повторить must repeat it with that period still set, which is
        // why 112001 then appears.
        stand.failNext("api/support/list.php", 500, "Сервис обращений недоступен.")
        button("Год").performClick()
        waitShown("Сервис обращений недоступен.")
        button("Повторить").performClick()
        waitShown("Заявка №112001")
        assertFalse(shows("Сервис обращений недоступен."))
    }
}
