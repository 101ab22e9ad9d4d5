/*
 * Stand-in for the internet provider's cabinet portal (the server behind data/CabinetApiClient.kt),
 * for the tests and the start; not part of the app. An in-memory portal on 127.0.0.1 answering the
 * 33 calls of ../shared/PORTAL-API.md from its own state (users, web sessions with CSRF token,
 * mobile devices with refresh and push tokens, notifications, tickets, payments, expenses, tariffs,
 * app version). JDK HttpServer + org.json only; fresh state on every start, nothing persisted.
 *
 * Test-facing API (package su.synorix.els.lk.stubs.portal):
 *   val portal = PortalStandIn.start()      // port (and path) of -Dlk.api.base.url, default 18089
 *   portal.stop()                            // in @After; frees the port
 *   PortalStandIn.start(port)                // explicit port (smoke runs); a start stops the previous portal
 *   `java -cp <test classpath> su.synorix.els.lk.stubs.portal.PortalStandIn [port]` runs it on its own
 * Known users (constants on PortalStandIn):
 *   DEMO_LOGIN "demo" / DEMO_PASSWORD "demo-pass-1", DEMO_NAME, DEMO_CONTRACT "100245", DEMO_PHONE
 *     "+7 (912) 345 6789": tariff «Домашний 100» + router rent (800 ₽/month), balance 742.5,
 *     telephony, promised payment eligible, payments/expenses over 14 months (one canceled),
 *     6 notifications (3 unread, 1 archived), 3 tickets (1 open: 112401), one other web session
 *     and one other mobile device ("Планшет").
 *   SECOND_LOGIN "petrova" / SECOND_PASSWORD "petrova-pass-2", SECOND_PHONE "+7 (922) 765 4321":
 *     no telephony, not eligible for a promised payment, 1 unread notification, no tickets.
 *   BLOCKED_LOGIN "blocked" / BLOCKED_PASSWORD "blocked-pass-3": access blocked from the start
 *     (login/status/refresh answer ok + authenticated + access_blocked + code BLOCK_CODE + the
 *     convergent-mts redirect + BLOCK_MESSAGE; data calls answer 403).
 * Set-up:
 *   portal.setAccessBlocked(login, true)
 *   portal.setAppUpdate("required"|"optional"|"none", latestCode = 3, latestName = "1.1.0")
 *   portal.setPromisedEligible(login, false)
 *   portal.failNext(path, status = 500, message)   // next request to e.g. "api/dashboard/summary.php" fails once
 *   portal.delayNext(path, millis)                 // next reply to path comes millis late; others are served meanwhile
 *   portal.endSessions(login, devicesToo = false)   // session expiry: web sessions end (401, the app
 *                                                   // refreshes); devicesToo also kills refresh tokens
 *   portal.addExpenses(login, count), portal.addNotifications(login, count)  // lists longer than a page
 * Read-only views:
 *   portal.recoveryCode(phone = DEMO_PHONE): String?  // last 4-digit code of a recovery call (any phone format)
 *   portal.password(login), portal.phone(login) ("+7 (912)-345-6789"), portal.email(login)
 *   portal.balance(login): Double, portal.currentTariff(login): String (tariff name)
 *   portal.createdPayments(): List<CreatedPayment(login, accountId, sum, formUrl)>
 *   portal.promisedActivations(): List<String> (login per activation)
 *   portal.pushTokens(): Map<deviceId, pushToken>, portal.devices(login): List<deviceId>
 *   portal.webSessions(login): Int (signed-in web sessions not bound to a device)
 *   portal.tickets(login): List<TicketView(id, description, open, comments)>
 *   portal.notificationIds(login) (newest first), portal.unreadCount(login), portal.isRead(id), portal.isArchived(id)
 *   portal.supportRequests(): List<String> ("phone|comment" of recovery support requests)
 *   portal.requests(): List<String> ("METHOD path" of every request served, in order)
 *
 * Rules: 401 {code:"unauthorized"} without a signed-in session; 419 {code:"csrf"} on a POST whose
 * X-CSRF-Token is not the session's (refresh.php demands none); 422 for refused input; 404 for
 * unknown ids. Cookie "lk_sid". Dates "yyyy-MM-dd HH:mm:ss", rows dated back from today.
 */
package su.synorix.els.lk.stubs.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class PortalStandIn private constructor(port: Int, private val basePath: String) {
    data class CreatedPayment(val login: String, val accountId: String, val sum: String, val formUrl: String)
    data class TicketView(val id: Int, val description: String, val open: Boolean, val comments: List<String>)

    private class Svc(val id: Int, val name: String, val cost: Double)
    private class Tariff(val id: Int, val name: String, val speed: String, val amount: Double)
    private class Pay(val id: Int, val amount: Double, val date: LocalDateTime, val method: Int, val comment: String,
                      val canceled: Boolean = false, val burn: LocalDateTime? = null)
    private class Exp(val id: Int, val date: LocalDateTime, val svc: Svc, val type: String, val tariffName: String = "")
    private class Note(val id: Int, val category: String, val severity: String, val title: String, val body: String,
                       val created: LocalDateTime, val action: String, var readAt: LocalDateTime? = null, var archivedAt: LocalDateTime? = null)
    private class Act(val id: Int, val date: LocalDateTime, val text: String, val ownerId: Int, val typeId: Int)
    private class Ticket(val id: Int, val date: LocalDateTime, val text: String, val typeId: Int, val subId: Int, val subName: String, var stateId: Int) {
        val actions = mutableListOf<Act>()
        val open get() = stateId != 4
    }
    private class User(val id: Int, val login: String, var password: String, val name: String, val contract: String,
                       var phone: String, var email: String, val address: String, var balance: Double, var tariffId: Int) {
        val accountId = id + 4000
        val linkId = id * 100 + 1
        var tariffFrom: LocalDateTime = LocalDateTime.now().withNano(0).minusYears(2)
        var blocked = false
        var eligible = true
        var telephony = false
        var promised: Pay? = null
        val services = mutableListOf<Svc>()
        val payments = mutableListOf<Pay>()
        val expenses = mutableListOf<Exp>()
        val notes = mutableListOf<Note>()
        val tickets = mutableListOf<Ticket>()
    }
    private class Session(val sid: String, val publicId: Int, val csrf: String, val ua: String) {
        var login: String? = null
        var deviceId: String? = null
        val created: LocalDateTime = LocalDateTime.now()
        var seen: LocalDateTime = created
    }
    private class Device(val id: String, val login: String, val name: String, val refresh: String) {
        var push = ""
        val created: LocalDateTime = LocalDateTime.now()
        var seen: LocalDateTime = created
    }
    private class Recovery(val id: Int, val token: String, val phone: String, val code: String) {
        val created: LocalDateTime = LocalDateTime.now()
        var verified = false
    }
    private class Reply(val status: Int, val body: JSONObject) : Exception()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl = "http://127.0.0.1:$port$basePath"
    private val random = SecureRandom()
    private var lastId = 1000
    private val users = linkedMapOf<String, User>()
    private val sessions = linkedMapOf<String, Session>()
    private val devicesById = linkedMapOf<String, Device>()
    private val recoveries = mutableListOf<Recovery>()
    private val payments = mutableListOf<CreatedPayment>()
    private val promised = mutableListOf<String>()
    private val supportLog = mutableListOf<String>()
    private val requestLog = mutableListOf<String>()
    private val failures = mutableMapOf<String, Pair<Int, String>>()
    private val delays = mutableMapOf<String, Long>()
    private val executor = Executors.newCachedThreadPool()
    private var updateMode = "none"
    private var latestCode = 2
    private var latestName = "1.0.1"

    private val catalogue = listOf(
        Tariff(11, "Домашний 100", "100 Мбит/с", 650.0), Tariff(12, "Домашний 300", "300 Мбит/с", 850.0),
        Tariff(13, "Домашний 500", "500 Мбит/с", 1100.0), Tariff(14, "Эконом 50", "50 Мбит/с", 450.0),
    )
    private val methods = mapOf(1 to "Оплата наличными", 2 to "Банковская карта", 3 to "Онлайн-оплата", 7 to "Доверительный платёж")
    private val ticketTypes = mapOf(1 to "Интернет", 2 to "Телевидение", 3 to "Оплата и договор", 4 to "Обращение из приложения")
    private val states = mapOf(1 to "Новая", 2 to "В работе", 4 to "Закрыта")
    private val actTypes = mapOf(1 to "Создание заявки", 2 to "Комментарий", 3 to "Решение")
    private val expenseTypes = mapOf("periodic" to "Периодическая услуга", "one_time" to "Разовая услуга", "other" to "Прочее")

    init {
        seed()
        server.createContext("/") { handle(it) }
        server.executor = executor
        server.start()
    }

    private var stopped = false

    @Synchronized fun stop() {
        if (!stopped) server.stop(0)
        executor.shutdown()
        stopped = true
    }

    // ---- test-facing set-up and views ----
    @Synchronized fun setAccessBlocked(login: String, blocked: Boolean) { user(login).blocked = blocked }
    @Synchronized fun setPromisedEligible(login: String, eligible: Boolean) { user(login).eligible = eligible }
    @Synchronized fun setAppUpdate(mode: String, latestCode: Int = 3, latestName: String = "1.1.0") {
        updateMode = mode; this.latestCode = latestCode; this.latestName = latestName
    }
    @Synchronized fun failNext(path: String, status: Int = 500, message: String = "Сервис временно недоступен.") {
        failures[path.removePrefix("/")] = status to message
    }
    @Synchronized fun delayNext(path: String, millis: Long) { delays[path.removePrefix("/")] = millis }
    /** Ends the user's web sessions (the next call gets 401); with [devicesToo] its refresh tokens stop working too. */
    @Synchronized fun endSessions(login: String, devicesToo: Boolean = false) {
        sessions.values.filter { it.login == login }.forEach { it.login = null; it.deviceId = null }
        if (devicesToo) devicesById.values.removeAll { it.login == login }
    }
    /** Adds [count] one-time expenses of 10 ₽ dated within the last day, so a list outgrows a page. */
    @Synchronized fun addExpenses(login: String, count: Int) {
        val day = LocalDateTime.now().withNano(0).minusHours(1)
        repeat(count) { user(login).expenses += Exp(nextId(), day.minusMinutes(it.toLong()), Svc(400 + it, "Разовая услуга ${it + 1}", 10.0), "one_time") }
    }
    /** Adds [count] unread notifications "Сообщение 1..count", newer than the seeded ones, newest first. */
    @Synchronized fun addNotifications(login: String, count: Int) {
        val now = LocalDateTime.now().withNano(0)
        repeat(count) { user(login).notes += Note(nextId(), "system", "info", "Сообщение ${it + 1}", "Проверка страниц.", now.minusMinutes(it + 1L), "open_notifications") }
    }
    @Synchronized fun recoveryCode(phone: String = DEMO_PHONE) = recoveries.lastOrNull { it.phone == digits(phone) }?.code
    @Synchronized fun password(login: String) = user(login).password
    @Synchronized fun phone(login: String) = apiPhone(user(login).phone)
    @Synchronized fun email(login: String) = user(login).email
    @Synchronized fun balance(login: String) = user(login).balance
    @Synchronized fun currentTariff(login: String) = tariff(user(login)).name
    @Synchronized fun createdPayments() = payments.toList()
    @Synchronized fun promisedActivations() = promised.toList()
    @Synchronized fun pushTokens() = devicesById.values.filter { it.push.isNotEmpty() }.associate { it.id to it.push }
    @Synchronized fun devices(login: String) = devicesById.values.filter { it.login == login }.map { it.id }
    @Synchronized fun webSessions(login: String) = sessions.values.count { it.login == login && it.deviceId == null }
    @Synchronized fun tickets(login: String) =
        user(login).tickets.map { t -> TicketView(t.id, t.text, t.open, t.actions.filter { it.typeId == 2 }.map { it.text }) }
    @Synchronized fun notificationIds(login: String) = user(login).notes.sortedByDescending { it.created }.map { it.id }
    @Synchronized fun unreadCount(login: String) = unread(user(login))
    @Synchronized fun isRead(id: Int) = note(id)?.readAt != null
    @Synchronized fun isArchived(id: Int) = note(id)?.archivedAt != null
    @Synchronized fun supportRequests() = supportLog.toList()
    @Synchronized fun requests() = requestLog.toList()

    private fun user(login: String) = users[login] ?: error("no user $login")
    private fun note(id: Int) = users.values.flatMap { it.notes }.firstOrNull { it.id == id }
    private fun tariff(u: User) = catalogue.first { it.id == u.tariffId }
    private fun unread(u: User) = u.notes.count { it.readAt == null && it.archivedAt == null }
    private fun monthly(u: User) = tariff(u).amount + u.services.sumOf { it.cost }
    private fun nextId() = ++lastId
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // ---- seed data ----
    private fun seed() {
        val now = LocalDateTime.now().withNano(0)
        val demo = User(7, DEMO_LOGIN, DEMO_PASSWORD, DEMO_NAME, DEMO_CONTRACT, digits(DEMO_PHONE), "orlov@mail.example",
            "г. Северск, ул. Лесная, д. 12, кв. 45", 742.5, 11)
        val second = User(8, SECOND_LOGIN, SECOND_PASSWORD, SECOND_NAME, SECOND_CONTRACT, digits(SECOND_PHONE),
            "petrova@mail.example", "г. Северск, пр. Мира, д. 3, кв. 7", 1250.0, 14)
        val blocked = User(9, BLOCKED_LOGIN, BLOCKED_PASSWORD, "Сидоров Павел Андреевич", "100311", "9330001122", "",
            "г. Северск, ул. Речная, д. 5", -40.0, 14)
        demo.telephony = true
        demo.services += Svc(201, "Аренда Wi-Fi роутера", 150.0)
        second.eligible = false
        blocked.blocked = true
        listOf(demo, second, blocked).forEach { users[it.login] = it }
        for ((u, months) in listOf(demo to 14, second to 6)) {
            val fee = Svc(100 + u.id, "Абонентская плата", tariff(u).amount)
            for (k in 0 until months) {
                val day = now.minusDays(2 + 30L * k).withHour(10).withMinute(15).withSecond(0)
                u.payments += Pay(nextId(), if (k % 2 == 0) 1000.0 else 800.0, day, listOf(2, 3, 1)[k % 3], if (k % 4 == 1) "Оплата по договору" else "")
                (u.services + fee).forEach { u.expenses += Exp(nextId(), day.minusDays(3).withHour(0), it, "periodic", if (it === fee) tariff(u).name else "") }
            }
        }
        demo.payments += Pay(nextId(), 500.0, now.minusDays(61), 2, "Ошибочный платёж", canceled = true)
        demo.expenses += Exp(nextId(), now.minusDays(95), Svc(311, "Выезд мастера", 500.0), "one_time")
        demo.expenses += Exp(nextId(), now.minusDays(35), Svc(312, "Доставка бумажного счёта", 50.0), "other")
        demo.notes += listOf(
            Note(nextId(), "finance", "warning", "Скоро списание абонентской платы", "Через 3 дня спишется 800 ₽.", now.minusHours(3), "open_payment"),
            Note(nextId(), "support", "info", "Ответ по заявке 112401", "Специалист ответил на вашу заявку.", now.minusDays(1), "open_support"),
            Note(nextId(), "security", "critical", "Вход с нового устройства", "Выполнен вход с устройства «Планшет».", now.minusDays(2), "open_security"),
            Note(nextId(), "service", "success", "Тариф подключён", "Тариф «Домашний 100» действует.", now.minusDays(20), "open_dashboard", now.minusDays(19)),
            Note(nextId(), "system", "info", "Плановые работы", "Ночью возможны короткие перерывы связи.", now.minusDays(30), "open_notifications", now.minusDays(29)),
            Note(nextId(), "finance", "success", "Платёж зачислен", "На счёт зачислено 1000 ₽.", now.minusDays(32), "open_payments", now.minusDays(31), now.minusDays(30)),
        )
        second.notes += Note(nextId(), "finance", "info", "Расходы за месяц", "Списано 450 ₽ по тарифу «Эконом 50».", now.minusDays(4), "open_expenses")
        fun ticket(id: Int, days: Long, text: String, type: Int, sub: Int, subName: String, state: Int, vararg acts: Pair<String, Int>) =
            Ticket(id, now.minusDays(days), text, type, sub, subName, state).apply {
                actions += Act(nextId(), date, "Заявка создана.", demo.id, 1)
                acts.forEach { actions += Act(nextId(), date.plusHours(4), it.first, 3, it.second) }
            }
        demo.tickets += ticket(112401, 5, "Вечером падает скорость до 5 Мбит/с.", 1, 3, "Низкая скорость", 2, "Проверяем линию, перезагрузите роутер." to 2)
        demo.tickets += ticket(112355, 40, "Нет сигнала на двух каналах.", 2, 5, "Нет сигнала", 4, "Сигнал восстановлен." to 3)
        demo.tickets += ticket(112001, 250, "Прошу перерасчёт за дни без связи.", 3, 8, "Перерасчёт", 4)
        Session(hex(16), nextId(), hex(16), "Mozilla/5.0 (Windows NT 10.0) Firefox/128.0").let { it.login = DEMO_LOGIN; sessions[it.sid] = it }
        devicesById["0f".repeat(16)] = Device("0f".repeat(16), DEMO_LOGIN, "Планшет", hex(32))
    }

    // ---- HTTP ----
    private inner class Req(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path = ex.requestURI.rawPath.removePrefix(basePath).removePrefix("/")
        val query = form(ex.requestURI.rawQuery)
        val form = if (method == "POST") form(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        var session = ex.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.let { sessions[it.substringAfter("=")] }
        fun p(name: String) = (form[name] ?: query[name] ?: "").trim()
        fun int(name: String) = p(name).toIntOrNull()
        fun amount(name: String) = p(name).replace(',', '.').replace(" ", "").toDoubleOrNull()
        fun newSession() = Session(hex(16), nextId(), hex(16), ex.requestHeaders.getFirst("User-Agent").orEmpty()).also {
            sessions[it.sid] = it
            session = it
            ex.responseHeaders.add("Set-Cookie", "$COOKIE=${it.sid}; Path=/; HttpOnly")
        }
        /** The signed-in user, else 401; a blocked user gets 403. */
        fun user(): User {
            val u = session?.login?.let { users[it] } ?: throw Reply(401, fail("Требуется авторизация.", "unauthorized"))
            if (u.blocked) throw Reply(403, fail(BLOCK_MESSAGE, BLOCK_CODE).put("redirect", BLOCK_REDIRECT))
            return u
        }
    }

    private fun form(raw: String?) = raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    private fun handle(ex: HttpExchange) {
        var delay = 0L
        val reply = try {
            synchronized(this) {
                val r = Req(ex)
                requestLog += "${r.method} ${r.path}"
                delay = delays.remove(r.path) ?: 0L
                r.session?.seen = LocalDateTime.now()
                failures.remove(r.path)?.let { throw Reply(it.first, fail(it.second, "failure")) }
                Reply(200, route(r).put("ok", true))
            }
        } catch (e: Reply) {
            e
        } catch (e: Exception) {
            Reply(500, fail("Внутренняя ошибка: $e", "server_error"))
        }
        Thread.sleep(delay)
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.responseHeaders.add("Connection", "close")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun fail(message: String, code: String) = obj("ok" to false, "message" to message, "code" to code)
    private fun refuse(message: String, status: Int = 422): Nothing = throw Reply(status, fail(message, "invalid"))

    private fun route(r: Req): JSONObject {
        if (r.method == "POST") {
            // Data POSTs need a signed-in user before the CSRF check; refresh.php demands neither.
            if (!r.path.startsWith("api/auth/") && r.path !in setOf("api/mobile/refresh.php", "api/mobile/revoke.php")) r.user()
            if (r.path != "api/mobile/refresh.php" && r.ex.requestHeaders.getFirst("X-CSRF-Token").let { it == null || it != r.session?.csrf }) {
                throw Reply(419, fail("Сессия устарела. Повторите действие.", "csrf"))
            }
        }
        return when (r.path) {
            "api/auth/status.php" -> authStatus(r.session ?: r.newSession())
            "api/auth/login.php" -> login(r)
            "api/auth/logout.php" -> obj().also { r.session?.apply { login = null; deviceId = null } }
            "api/auth/recovery-start.php" -> recoveryStart(r)
            "api/auth/recovery-verify.php" -> recoveryVerify(r)
            "api/auth/recovery-reset.php" -> recoveryReset(r)
            "api/auth/recovery-support.php" -> recoverySupport(r)
            "api/mobile/register.php" -> register(r, r.user())
            "api/mobile/refresh.php" -> device(r).let { d ->
                d.seen = LocalDateTime.now()
                authStatus((r.session ?: r.newSession()).apply { login = d.login; deviceId = d.id })
            }
            "api/mobile/revoke.php" -> obj("message" to "Устройство отключено.").also { devicesById.remove(device(r).id) }
            "api/mobile/push-token.php" -> pushToken(r, r.user())
            "api/mobile/version.php" -> version(r)
            "api/dashboard/summary.php" -> obj("summary" to summary(r.user()))
            "api/payment/create.php" -> createPayment(r, r.user())
            "api/payment/promised.php" -> activatePromised(r.user())
            "api/payments/list.php" -> obj("payments" to paymentsList(r, r.user()))
            "api/expenses/list.php" -> obj("expenses" to expensesList(r, r.user()))
            "api/support/list.php" -> obj("support" to supportList(r, r.user()))
            "api/support/create.php" -> createTicket(r, r.user())
            "api/support/comment.php" -> commentTicket(r, r.user())
            "api/tariffs/options.php" -> obj("tariff_change" to tariffOptions(r, r.user()))
            "api/tariffs/change.php" -> changeTariff(r, r.user())
            "api/profile/phone.php" -> changePhone(r, r.user())
            "api/profile/email.php" -> changeEmail(r, r.user())
            "api/profile/password.php" -> changePassword(r, r.user())
            "api/profile/sessions.php" -> profileSessions(r, r.user())
            "api/notifications/count.php" -> obj("unread_count" to unread(r.user()))
            "api/notifications/list.php" -> obj("notifications" to notificationsList(r, r.user()))
            "api/notifications/read.php" -> markRead(r, r.user())
            "api/notifications/archive.php" -> archive(r, r.user())
            "pay/form.php" -> payments.getOrNull((r.int("id") ?: 0) - 1)?.let { obj("account_id" to it.accountId, "sum" to it.sum) }
                ?: refuse("Платёж не найден.", 404)
            else -> refuse("Метод не найден.", 404)
        }
    }

    // ---- auth and mobile ----
    private fun authStatus(s: Session): JSONObject {
        val u = s.login?.let { users[it] }
        val json = obj("authenticated" to (u != null), "csrf_token" to s.csrf,
            "user" to u?.let { obj("id" to it.id, "login" to it.login, "display_name" to it.name) })
        if (u?.blocked == true) {
            json.put("access_blocked", true).put("code", BLOCK_CODE).put("redirect", BLOCK_REDIRECT).put("message", BLOCK_MESSAGE)
        }
        return json
    }

    private fun login(r: Req): JSONObject {
        if (r.p("login").isEmpty() || r.form["password"].isNullOrEmpty()) refuse("Введите логин и пароль.")
        val u = users[r.p("login")]?.takeIf { it.password == r.form["password"] } ?: refuse("Неверный логин или пароль.", 401)
        return authStatus(r.session!!.apply { login = u.login; deviceId = null })
    }

    private fun recoveryStart(r: Req): JSONObject {
        val phone = digits(r.p("phone"))
        if (phone.length != 10) refuse("Введите телефон в формате +7 (xxx) xxx xxxx.")
        if (users.values.none { it.phone == phone }) refuse("Договор с таким телефоном не найден.", 404)
        val rec = Recovery(nextId(), hex(16), phone, "%04d".format(random.nextInt(10000))).also { recoveries += it }
        val masked = "+7 (${phone.take(3)}) ***-**-${phone.takeLast(2)}"
        return obj("recovery_id" to rec.id, "token" to rec.token, "phone" to "+7 (${phone.take(3)}) ${phone.substring(3, 6)} ${phone.takeLast(4)}",
            "masked_phone" to masked, "expires_in" to RECOVERY_SECONDS,
            "message" to "Сейчас поступит звонок на $masked. Введите последние 4 цифры номера, с которого он поступил.")
    }

    private fun recovery(r: Req): Recovery {
        val rec = recoveries.firstOrNull { it.id == r.int("recovery_id") && it.token == r.p("token") }
            ?: refuse("Запрос восстановления не найден. Запросите новый звонок.", 404)
        if (rec.created.plusSeconds(RECOVERY_SECONDS).isBefore(LocalDateTime.now())) refuse("Время истекло. Запросите новый звонок.")
        return rec
    }

    private fun recoveryVerify(r: Req): JSONObject {
        val rec = recovery(r)
        if (r.p("code") != rec.code) refuse("Неверный код. Введите последние 4 цифры номера звонка.")
        rec.verified = true
        val found = users.values.filter { it.phone == rec.phone }
            .map { obj("id" to it.id, "login" to it.login, "contract_number" to it.contract, "display_name" to it.name) }
        return obj("users" to found, "expires_in" to RECOVERY_SECONDS, "message" to "Телефон подтверждён. Задайте новый пароль.")
    }

    private fun recoveryReset(r: Req): JSONObject {
        val rec = recovery(r)
        if (!rec.verified) refuse("Сначала подтвердите телефон.")
        val u = users.values.firstOrNull { it.id == r.int("user_id") && it.phone == rec.phone } ?: refuse("Выберите договор для смены пароля.")
        u.password = newPassword(r.form["password"].orEmpty(), r.form["password_confirm"].orEmpty())
        recoveries.remove(rec)
        return obj("message" to "Пароль изменён. Теперь можно войти.")
    }

    private fun newPassword(password: String, confirm: String): String {
        if (password.length < 8) refuse("Пароль должен быть не короче 8 символов.")
        if (password != confirm) refuse("Пароль и подтверждение не совпадают.")
        return password
    }

    private fun recoverySupport(r: Req): JSONObject {
        if (digits(r.p("phone")).length != 10) refuse("Введите телефон в формате +7 (xxx) xxx xxxx.")
        if (r.p("comment").isEmpty()) refuse("Опишите проблему.")
        supportLog += "${r.p("phone")}|${r.p("comment")}"
        return obj("message" to "Сообщение отправлено в поддержку. Специалист свяжется с вами.")
    }

    private fun register(r: Req, u: User): JSONObject {
        val id = r.p("device_id")
        if (!id.matches(Regex("[0-9a-fA-F-]{8,64}"))) refuse("Некорректный идентификатор устройства.")
        val d = Device(id, u.login, r.p("device_name").ifEmpty { "Android" }, hex(32)).also { devicesById[id] = it }
        r.session!!.deviceId = id
        return obj("device_id" to id, "refresh_token" to d.refresh, "device" to obj("device_id" to id, "device_name" to d.name))
    }

    private fun device(r: Req) = devicesById[r.p("device_id")]?.takeIf { it.refresh == r.p("refresh_token") }
        ?: throw Reply(401, fail("Сессия устройства недействительна. Войдите снова.", "invalid_refresh_token"))

    private fun pushToken(r: Req, u: User): JSONObject {
        val d = devicesById[r.p("device_id")]?.takeIf { it.login == u.login } ?: refuse("Устройство не зарегистрировано.", 404)
        if (r.p("provider") != "fcm" || r.p("push_token").isEmpty()) refuse("Некорректный токен уведомлений.")
        d.push = r.p("push_token")
        return obj("message" to "Токен сохранён.")
    }

    private fun version(r: Req): JSONObject {
        val current = r.int("version_code") ?: 0
        val available = updateMode != "none" && current < latestCode
        val required = available && updateMode == "required"
        val mode = if (required) "required" else if (available) "optional" else "none"
        return obj("current_version_code" to current, "current_version_name" to r.p("version_name"),
            "min_version_code" to if (updateMode == "required") latestCode else 1, "latest_version_code" to latestCode,
            "latest_version_name" to latestName, "update_required" to required, "update_available" to available, "mode" to mode,
            "title" to if (required) "Требуется обновление" else if (available) "Доступно обновление" else "",
            "message" to if (available) "Версия $latestName уже в магазине приложений." else "",
            "store_url" to if (available) "https://store.example/apps/${r.p("package_name")}" else "",
            "play_update_type" to if (required) "immediate" else if (available) "flexible" else "")
    }

    // ---- dashboard ----
    private fun svc(s: Svc) = obj("service_id" to s.id, "name" to s.name, "type" to 2, "cost" to s.cost)
    private fun tariffJson(linkId: Int, id: Int, name: String, from: LocalDateTime, fee: Svc) = obj("tariff_link_id" to linkId,
        "tariff_id" to id, "name" to name, "connected_from" to fmt(from), "next_tariff_name" to "", "services" to listOf(svc(fee)), "monthly_total" to fee.cost)
    private fun ineligible(u: User) = when {
        u.promised != null -> "Обещанный платёж уже подключён."
        !u.eligible -> "Обещанный платёж доступен без долга дольше 30 дней."
        else -> ""
    }

    private fun summary(u: User): JSONObject {
        val now = LocalDateTime.now()
        val t = tariff(u)
        val off = u.balance < 0
        val contract = obj("user_id" to u.id, "account_id" to u.accountId, "contract_number" to u.contract, "login" to u.login,
            "display_name" to u.name, "client_type" to "individual", "actual_address" to u.address, "legal_address" to u.address,
            "phones" to listOf(obj("type" to "mobile", "value" to apiPhone(u.phone))), "email" to u.email,
            "connect_date" to fmt(u.tariffFrom.minusYears(1)), "balance" to u.balance, "credit" to 0.0,
            "internet" to obj("blocked" to off, "status" to if (off) "blocked" else "active", "label" to if (off) "Заблокирован" else "Работает"))
        val services = obj("tariffs" to listOf(tariffJson(u.linkId, t.id, t.name, u.tariffFrom, Svc(100 + u.id, "Абонентская плата", t.amount))),
            "periodic_services" to u.services.map(::svc), "monthly_total" to monthly(u),
            "counts" to obj("tariffs" to 1, "periodic_services" to u.services.size, "services_total" to 1 + u.services.size))
        val chart = (5 downTo 0).map { k ->
            val month = now.minusMonths(k.toLong()).toString().take(7)
            val paid = u.payments.filter { !it.canceled && fmt(it.date).startsWith(month) }.sumOf { it.amount }
            val spent = u.expenses.filter { fmt(it.date).startsWith(month) }.sumOf { it.svc.cost }
            obj("month" to month, "label" to MONTHS[month.takeLast(2).toInt() - 1], "payments_total" to paid, "expenses_total" to spent, "net_total" to paid - spent)
        }
        val last = u.payments.filter { !it.canceled }.sortedByDescending { it.date }.take(3)
            .map { obj("amount" to it.amount, "date" to fmt(it.date), "method_name" to methods[it.method], "comment" to it.comment) }
        val promise = u.promised
        val finance = obj("chart" to chart, "last_payments" to last, "recommended_payment" to maxOf(0.0, monthly(u) - u.balance),
            "promised_payment" to obj("active" to (promise != null), "amount" to (promise?.amount ?: 0.0), "burn_time" to promise?.burn?.let(::fmt)))
        val open = u.tickets.filter { it.open }.map {
            obj("id" to it.id.toString(), "date" to fmt(it.date), "type_name" to ticketTypes[it.typeId], "subtype_name" to it.subName,
                "state_name" to states[it.stateId], "status" to "open")
        }
        val reason = ineligible(u)
        val json = obj("contract" to contract, "services" to services, "finance" to finance,
            "promised_payment_eligibility" to obj("eligible" to reason.isEmpty(), "reason" to reason, "amount" to monthly(u)),
            "telephony" to telephony(u), "generated_at" to fmt(now),
            "tickets" to obj("available" to true, "count_6m" to u.tickets.count { it.date.isAfter(now.minusMonths(6)) },
                "open_count" to open.size, "open_items" to open, "message" to ""))
        if (u.balance < monthly(u)) {
            json.put("account_notice", obj("id" to "low-balance-${now.toString().take(7)}", "type" to "warning", "title" to "Пополните баланс",
                "paragraphs" to listOf("До списания абонентской платы не хватает ${money(monthly(u) - u.balance)} ₽."),
                "primary_label" to "Оплатить", "primary_url" to "${baseUrl}pay/form.php", "image_url" to ""))
        }
        return json
    }

    private fun telephony(u: User): JSONObject {
        if (!u.telephony) {
            val none = "Телефония не подключена."
            return obj("available" to false, "message" to none, "billing" to obj("available" to false, "message" to none))
        }
        val dirs = listOf(obj("id" to 1, "name" to "Местные", "calls" to 14, "minutes" to 52, "cost" to 0.0),
            obj("id" to 2, "name" to "Междугородные", "calls" to 3, "minutes" to 21, "cost" to 42.0),
            obj("id" to 3, "name" to "Мобильные", "calls" to 9, "minutes" to 30, "cost" to 45.5))
        val line = Svc(301, "Абонентская линия", 220.0)
        return obj("available" to true, "has_telephony_account" to true, "numbers" to listOf("+7 (3823) 20-11-22"),
            "calls_total" to dirs.sumOf { it.getInt("calls") }, "minutes_total" to dirs.sumOf { it.getInt("minutes") },
            "cost_total" to dirs.sumOf { it.getDouble("cost") }, "directions" to dirs, "message" to "",
            "billing" to obj("available" to true, "account_ids" to listOf(u.accountId + 500), "balance" to 120.0, "credit" to 0.0,
                "status" to "active", "label" to "Активен", "blocked" to false, "disabled" to false, "monthly_total" to line.cost,
                "tariffs" to listOf(tariffJson(u.linkId + 50, 31, "Городской номер", u.tariffFrom, line)),
                "additional_services" to emptyList<Any>(), "message" to ""))
    }

    // ---- payments and expenses ----
    private fun createPayment(r: Req, u: User): JSONObject {
        val account = r.p("account_id")
        if (users.values.none { account == it.accountId.toString() || account == it.contract }) refuse("Лицевой счёт не найден.")
        val sum = r.amount("sum")
        if (sum == null || sum < 1 || sum > 100000) refuse("Укажите сумму от 1 до 100 000 ₽.")
        val url = "${baseUrl}pay/form.php?id=${payments.size + 1}"
        payments += CreatedPayment(u.login, account, r.p("sum"), url)
        return obj("form_url" to url, "message" to "Платёж создан.")
    }

    private fun activatePromised(u: User): JSONObject {
        ineligible(u).takeIf { it.isNotEmpty() }?.let { refuse(it) }
        val now = LocalDateTime.now().withNano(0)
        val pay = Pay(nextId(), monthly(u), now, 7, "Обещанный платёж", burn = now.plusDays(5))
        u.payments += pay
        u.promised = pay
        u.balance += pay.amount
        promised += u.login
        return obj("message" to "Обещанный платёж на ${money(pay.amount)} ₽ подключён до ${fmt(pay.burn!!).take(10)}.",
            "amount" to pay.amount, "burn_time" to fmt(pay.burn))
    }

    /** Date range, amount range and search applied, newest first. */
    private fun <T> filter(r: Req, rows: List<T>, date: (T) -> LocalDateTime, amount: (T) -> Double, text: (T) -> String): List<T> {
        val from = r.p("date_from").take(10)
        val to = r.p("date_to").take(10).ifEmpty { "9" }
        val min = r.amount("amount_min") ?: Double.NEGATIVE_INFINITY
        val max = r.amount("amount_max") ?: Double.POSITIVE_INFINITY
        val search = r.p("search").lowercase(RU)
        return rows.filter {
            fmt(date(it)).take(10) in from..to && amount(it) in min..max && text(it).lowercase(RU).contains(search)
        }.sortedByDescending(date)
    }

    /** One page of the rows and the page figures of the history lists. */
    private fun <T> page(r: Req, rows: List<T>, range: IntRange, default: Int): Pair<List<T>, JSONObject> {
        val limit = (r.int("limit") ?: default).coerceIn(range)
        val page = (r.int("page") ?: 1).coerceAtLeast(1)
        val pages = maxOf(1, (rows.size + limit - 1) / limit)
        val items = rows.drop((page - 1) * limit).take(limit)
        return items to obj("total_count" to rows.size, "total_pages" to pages, "page" to page, "limit" to limit,
            "shown_count" to items.size, "has_more" to (page < pages), "is_limited" to false)
    }

    private fun history(u: User, key: String, options: Map<*, String>, summary: JSONObject, rows: List<JSONObject>) = obj(
        "contract" to obj("account_id" to u.accountId, "contract_number" to u.contract, "display_name" to u.name, "login" to u.login),
        "rows" to rows, "summary" to summary, "generated_at" to fmt(LocalDateTime.now()),
        key to options.map { (id, name) -> obj("id" to id.toString(), "name" to name) })

    private fun paymentsList(r: Req, u: User): JSONObject {
        val status = r.p("status")
        val rows = filter(r, u.payments.filter { (status == "all" || it.canceled == (status == "canceled")) && r.int("method") in setOf(null, it.method) },
            { it.date }, { it.amount }, { "${it.id} ${it.comment} ${methods[it.method]} ${money(it.amount)}" })
        val (items, summary) = page(r, rows, 10..100, 100)
        summary.put("total_amount", rows.sumOf { it.amount }).put("positive_amount", rows.filter { it.amount > 0 }.sumOf { it.amount })
            .put("negative_amount", rows.filter { it.amount < 0 }.sumOf { it.amount })
        return history(u, "methods", methods, summary, items.map {
            obj("id" to it.id, "amount" to it.amount, "date" to fmt(it.date), "actual_date" to fmt(it.date), "external_number" to "П-${it.id}",
                "method_id" to it.method, "method_name" to methods[it.method], "comment" to it.comment, "is_canceled" to it.canceled,
                "status" to if (it.canceled) "canceled" else "active", "status_label" to if (it.canceled) "Отменён" else "Проведён",
                "burn_time" to it.burn?.let(::fmt))
        })
    }

    private fun expensesList(r: Req, u: User): JSONObject {
        val type = r.p("type").ifEmpty { "all" }
        val rows = filter(r, u.expenses.filter { type == "all" || it.type == type }, { it.date }, { it.svc.cost },
            { "${it.svc.name} ${it.tariffName} ${expenseTypes[it.type]}" })
        val (items, summary) = page(r, rows, 10..100, 100)
        val total = rows.sumOf { it.svc.cost }
        summary.put("total_amount", total).put("average_amount", if (rows.isEmpty()) 0.0 else total / rows.size)
            .put("services_count", rows.map { it.svc.id }.distinct().size)
            .put("periodic_amount", rows.filter { it.type == "periodic" }.sumOf { it.svc.cost })
            .put("one_time_amount", rows.filter { it.type == "one_time" }.sumOf { it.svc.cost })
        return history(u, "types", expenseTypes, summary, items.map {
            obj("id" to it.id, "source" to "charge", "row_key" to "charge-${it.id}", "date" to fmt(it.date), "amount" to it.svc.cost,
                "amount_without_tax" to Math.round(it.svc.cost / 1.2 * 100) / 100.0, "service_id" to it.svc.id, "service_name" to it.svc.name,
                "type" to it.type, "type_label" to expenseTypes[it.type], "tariff_name" to it.tariffName, "slink_id" to it.svc.id * 10 + u.id)
        })
    }

    // ---- support ----
    private fun supportList(r: Req, u: User): JSONObject {
        val status = r.p("status").ifEmpty { "all" }
        val rows = filter(r, u.tickets.filter { status == "all" || it.open == (status == "open") }, { it.date }, { 0.0 }) { t ->
            "${t.id} ${t.text} ${ticketTypes[t.typeId]} ${t.subName} ${states[t.stateId]} " + t.actions.joinToString(" ") { it.text }
        }
        val (items, f) = page(r, rows, 5..50, 10)
        return obj("available" to true, "message" to "",
            "summary" to obj("total" to rows.size, "open" to rows.count { it.open }, "completed" to rows.count { !it.open },
                "visible_actions" to items.sumOf { it.actions.size }),
            "pagination" to obj("page" to f["page"], "pages" to f["total_pages"], "limit" to f["limit"]),
            "filters" to obj("date_from" to r.p("date_from"), "date_to" to r.p("date_to"), "status" to status, "search" to r.p("search"),
                "limit" to f["limit"], "page" to f["page"]),
            "metadata" to obj("types" to options(ticketTypes), "states" to options(states)),
            "items" to items.map { t ->
                obj("id" to t.id, "client_id" to u.id, "date" to fmt(t.date), "description" to t.text, "type_id" to t.typeId,
                    "type_name" to ticketTypes[t.typeId], "subtype_id" to t.subId, "subtype_name" to t.subName, "state_id" to t.stateId,
                    "state_name" to states[t.stateId], "priority_id" to 2, "is_open" to t.open, "is_completed" to !t.open,
                    "actions" to t.actions.map {
                        obj("id" to it.id, "date" to fmt(it.date), "description" to it.text, "owner_id" to it.ownerId,
                            "type_id" to it.typeId, "type_name" to actTypes[it.typeId])
                    })
            })
    }

    private fun options(map: Map<Int, String>) = map.map { (id, name) -> obj("id" to id, "name" to name) }

    private fun createTicket(r: Req, u: User): JSONObject {
        if (r.p("description").length < 5) refuse("Опишите проблему подробнее.")
        val t = Ticket(112400 + nextId(), LocalDateTime.now().withNano(0), r.p("description"), 4, 0, "", 1)
        t.actions += Act(nextId(), t.date, "Заявка создана.", u.id, 1)
        u.tickets += t
        return obj("ticket_id" to t.id, "message" to "Заявка №${t.id} создана.")
    }

    private fun commentTicket(r: Req, u: User): JSONObject {
        val t = u.tickets.firstOrNull { it.id == r.int("ticket_id") } ?: refuse("Заявка не найдена.", 404)
        if (!t.open) refuse("Заявка закрыта, комментарий добавить нельзя.")
        if (r.p("comment").isEmpty()) refuse("Введите комментарий.")
        val act = Act(nextId(), LocalDateTime.now().withNano(0), r.p("comment"), u.id, 2).also { t.actions += it }
        return obj("ticket_id" to t.id, "action_id" to act.id, "message" to "Комментарий добавлен.")
    }

    // ---- tariffs ----
    private fun option(t: Tariff) = obj("rule_id" to 500 + t.id, "tariff_id" to t.id, "name" to t.name, "speed" to t.speed,
        "amount" to t.amount, "amount_raw" to "%.2f".format(Locale.US, t.amount), "traffic" to "Безлимитный",
        "overload_amount" to 0.0, "type" to 1, "sector" to 1)

    private fun tariffOptions(r: Req, u: User): JSONObject {
        if (r.int("tariff_link_id") != u.linkId) refuse("Тариф не найден.", 404)
        val t = tariff(u)
        val options = catalogue.filter { it !== t }.map(::option)
        return obj("available" to options.isNotEmpty(), "message" to "", "options" to options,
            "current" to obj("user_id" to u.id, "account_id" to u.accountId, "tariff_link_id" to u.linkId, "tariff_id" to t.id,
                "discount_period_id" to 0, "link_date" to fmt(u.tariffFrom), "name" to t.name, "next_name" to ""))
    }

    private fun changeTariff(r: Req, u: User): JSONObject {
        if (r.int("tariff_link_id") != u.linkId) refuse("Тариф не найден.", 404)
        if (r.p("confirm") != "1") refuse("Подтвердите смену тарифа.")
        val target = catalogue.firstOrNull { it.id == r.int("tariff_id") && it.id != u.tariffId } ?: refuse("Этот тариф недоступен для перехода.")
        u.tariffId = target.id
        u.tariffFrom = LocalDateTime.now().withNano(0)
        return obj("message" to "Тариф изменён на «${target.name}».", "target" to option(target))
    }

    // ---- profile ----
    private fun changePhone(r: Req, u: User): JSONObject {
        val phone = digits(r.p("phone"))
        if (phone.length != 10 || phone[0] != '9') refuse("Введите мобильный номер: 10 цифр после +7.")
        u.phone = phone
        return obj("message" to "Телефон сохранён.", "phone" to obj("type" to "mobile", "value" to apiPhone(phone)))
    }

    private fun changeEmail(r: Req, u: User): JSONObject {
        if (!r.p("email").matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) refuse("Введите корректный адрес электронной почты.")
        u.email = r.p("email")
        return obj("message" to "Электронная почта сохранена.", "email" to u.email)
    }

    private fun changePassword(r: Req, u: User): JSONObject {
        if (r.form["current_password"] != u.password) refuse("Текущий пароль указан неверно.")
        val next = newPassword(r.form["new_password"].orEmpty(), r.form["new_password_confirm"].orEmpty())
        if (next == u.password) refuse("Новый пароль должен отличаться от текущего.")
        u.password = next
        return obj("message" to "Пароль обновлён.")
    }

    private fun profileSessions(r: Req, u: User): JSONObject {
        val me = r.session!!
        val myDevice = r.p("device_id").ifEmpty { me.deviceId }
        val web = { sessions.values.filter { it.login == u.login && it.deviceId == null } }
        val mobile = { devicesById.values.filter { it.login == u.login } }
        var closedWeb = 0
        var closedMobile = 0
        fun close(s: Session) { s.login = null; s.deviceId = null; closedWeb++ }
        fun close(d: Device) {
            devicesById.remove(d.id)
            sessions.values.filter { it.deviceId == d.id && it !== me }.forEach { it.login = null; it.deviceId = null }
            closedMobile++
        }
        val json = obj()
        when (r.p("action")) {
            "close_others" -> {
                web().filter { it !== me }.forEach(::close)
                mobile().filter { it.id != myDevice && it.id != me.deviceId }.forEach(::close)
                json.put("message", "Закрыто сеансов: ${closedWeb + closedMobile}.")
            }
            "close_session" -> {
                val id = r.p("close_id")
                val target: Any = (if (r.p("kind") == "mobile") mobile().firstOrNull { it.id == id } else web().firstOrNull { it.publicId.toString() == id })
                    ?: refuse("Сеанс не найден.", 404)
                if (target === me || (target as? Device)?.id.let { it != null && (it == myDevice || it == me.deviceId) }) {
                    refuse("Текущий сеанс завершается выходом из кабинета.")
                }
                if (target is Device) close(target) else close(target as Session)
                json.put("message", "Сеанс закрыт.")
            }
            "" -> Unit
            else -> refuse("Неизвестное действие.")
        }
        val webRows = web().map {
            session("web-${it.publicId}", it.publicId.toString(), "web", "Браузер", it.ua.substringAfterLast(" ").substringBefore("/"),
                it.ua, it.created, it.seen, 30, it === me)
        }
        val mobileRows = mobile().map {
            session("mobile-${it.id}", it.id, "mobile", it.name, it.name, "ZTCabinetAndroid", it.created, it.seen, 90, it.id == myDevice)
        }
        return json.put("sessions", obj("web" to webRows, "mobile" to mobileRows)).put("closed_web", closedWeb).put("closed_mobile", closedMobile)
    }

    private fun session(id: String, closeId: String, kind: String, title: String, device: String, ua: String,
                        created: LocalDateTime, seen: LocalDateTime, days: Long, current: Boolean) =
        obj("id" to id, "close_id" to closeId, "kind" to kind, "title" to title, "device" to device, "ip" to "127.0.0.1", "user_agent" to ua,
            "created_at" to fmt(created), "last_seen_at" to fmt(seen), "expires_at" to fmt(seen.plusDays(days)), "current" to current)

    // ---- notifications ----
    private fun notificationsList(r: Req, u: User): JSONObject {
        val status = r.p("status").ifEmpty { "all" }
        val category = r.p("category").ifEmpty { "all" }
        val rows = u.notes.filter {
            (category == "all" || it.category == category) && when (status) {
                "unread" -> it.readAt == null && it.archivedAt == null
                "read" -> it.readAt != null && it.archivedAt == null
                "archived" -> it.archivedAt != null
                else -> it.archivedAt == null
            }
        }.sortedByDescending { it.created }
        val (items, f) = page(r, rows, 10..100, 30)
        return obj("unread_count" to unread(u), "generated_at" to fmt(LocalDateTime.now()),
            "filters" to obj("status" to status, "category" to category, "page" to f["page"], "limit" to f["limit"]),
            "pagination" to obj("page" to f["page"], "limit" to f["limit"], "total_count" to rows.size, "total_pages" to f["total_pages"],
                "has_more" to f["has_more"]),
            "items" to items.map {
                obj("id" to it.id, "category" to it.category, "severity" to it.severity, "source" to "cabinet",
                    "event_type" to it.action.removePrefix("open_"), "title" to it.title, "body" to it.body, "created_at" to fmt(it.created),
                    "happened_at" to fmt(it.created), "read_at" to (it.readAt?.let(::fmt) ?: ""), "archived_at" to (it.archivedAt?.let(::fmt) ?: ""),
                    "expires_at" to fmt(it.created.plusDays(90)), "read" to (it.readAt != null), "archived" to (it.archivedAt != null),
                    "action" to obj("type" to it.action))
            })
    }

    private fun markRead(r: Req, u: User): JSONObject {
        val targets = if (r.p("all") == "1") u.notes else listOf(u.notes.firstOrNull { it.id == r.int("id") } ?: refuse("Уведомление не найдено.", 404))
        val changed = targets.filter { it.readAt == null && it.archivedAt == null }.onEach { it.readAt = LocalDateTime.now().withNano(0) }
        return obj("updated" to changed.size, "unread_count" to unread(u))
    }

    private fun archive(r: Req, u: User): JSONObject {
        val n = u.notes.firstOrNull { it.id == r.int("id") } ?: refuse("Уведомление не найдено.", 404)
        val changed = n.archivedAt == null
        if (changed) n.archivedAt = LocalDateTime.now().withNano(0)
        return obj("updated" to if (changed) 1 else 0, "unread_count" to unread(u))
    }

    companion object {
        const val DEMO_LOGIN = "demo"
        const val DEMO_PASSWORD = "demo-pass-1"
        const val DEMO_NAME = "Орлов Алексей Викторович"
        const val DEMO_CONTRACT = "100245"
        const val DEMO_PHONE = "+7 (912) 345 6789"
        const val SECOND_LOGIN = "petrova"
        const val SECOND_PASSWORD = "petrova-pass-2"
        const val SECOND_NAME = "Петрова Мария Игоревна"
        const val SECOND_CONTRACT = "100278"
        const val SECOND_PHONE = "+7 (922) 765 4321"
        const val BLOCKED_LOGIN = "blocked"
        const val BLOCKED_PASSWORD = "blocked-pass-3"
        const val BLOCK_CODE = "convergent_mts_forbidden"
        const val BLOCK_REDIRECT = "/convergent-mts.php"
        const val BLOCK_MESSAGE = "Доступ к личному кабинету закрыт. Обратитесь в абонентский отдел."
        private const val COOKIE = "lk_sid"
        private const val RECOVERY_SECONDS = 600L
        private val RU = Locale("ru", "RU")
        private val MONTHS = listOf("Янв", "Фев", "Мар", "Апр", "Май", "Июн", "Июл", "Авг", "Сен", "Окт", "Ноя", "Дек")
        private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        private var running: PortalStandIn? = null

        /** Starts a fresh portal (stopping one left running) on the port and path of -Dlk.api.base.url, or on [port]. */
        @Synchronized fun start(port: Int? = null): PortalStandIn {
            running?.stop()
            val base = URI(System.getProperty("lk.api.base.url", "http://127.0.0.1:18089/"))
            return PortalStandIn(port ?: base.port.takeIf { it > 0 } ?: 18089, base.path.orEmpty().trimEnd('/') + "/").also { running = it }
        }

        /** Runs the portal on its own until the process ends: `main [port]`. */
        @JvmStatic fun main(args: Array<String>) = println("Portal stand-in at " + start(args.firstOrNull()?.toInt()).baseUrl)

        /** A JSON object of the pairs; lists become arrays, null becomes JSON null. */
        private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
            pairs.forEach { (key, value) -> put(key, if (value is List<*>) JSONArray(value) else value ?: JSONObject.NULL) }
        }
        private fun fmt(date: LocalDateTime): String = DATE_TIME.format(date)
        private fun money(value: Double) = if (value % 1.0 == 0.0) value.toLong().toString() else "%.2f".format(Locale.US, value)
        /** The 10 digits after +7 of a phone in any format. */
        private fun digits(phone: String) = phone.filter(Char::isDigit).let { if (it.length == 11 && it[0] in "78") it.drop(1) else it }
        private fun apiPhone(d: String) = "+7 (${d.take(3)})-${d.substring(3, 6)}-${d.takeLast(4)}"
    }
}
