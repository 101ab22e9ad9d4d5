/*
 * Builds fixed demo responses for the cabinet screens: sessions, the dashboard summary, payment,
 * expense and support history, tariff-change options and notifications. Each function returns a
 * fully populated result object. Most fill in only a few fields from the caller's user, tariff or
 * device id. The history, support and notification functions take filter arguments. They apply
 * these to a hard-coded list and then compute counts and sums from the rows that remain, so
 * summaries always agree with the returned items. No state is shared and the functions can be
 * called in any order; the payment and expense histories both take their contract header from
 * sampleHistoryContract.
 */
package su.synorix.els.lk

import java.util.Locale
import su.synorix.els.lk.data.CabinetNotification
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.DashboardContract
import su.synorix.els.lk.data.DashboardFinance
import su.synorix.els.lk.data.DashboardFinanceMonth
import su.synorix.els.lk.data.DashboardInternet
import su.synorix.els.lk.data.DashboardPayment
import su.synorix.els.lk.data.DashboardPhone
import su.synorix.els.lk.data.DashboardPromisedPayment
import su.synorix.els.lk.data.DashboardPromisedPaymentEligibility
import su.synorix.els.lk.data.DashboardService
import su.synorix.els.lk.data.DashboardServiceCounts
import su.synorix.els.lk.data.DashboardServices
import su.synorix.els.lk.data.DashboardSummary
import su.synorix.els.lk.data.DashboardTariff
import su.synorix.els.lk.data.DashboardTelephony
import su.synorix.els.lk.data.DashboardTelephonyBilling
import su.synorix.els.lk.data.DashboardTelephonyService
import su.synorix.els.lk.data.DashboardTelephonyTariff
import su.synorix.els.lk.data.DashboardTicket
import su.synorix.els.lk.data.DashboardTickets
import su.synorix.els.lk.data.ExpenseHistoryRow
import su.synorix.els.lk.data.ExpensesHistory
import su.synorix.els.lk.data.ExpensesHistorySummary
import su.synorix.els.lk.data.HistoryContract
import su.synorix.els.lk.data.NotificationAction
import su.synorix.els.lk.data.NotificationCenter
import su.synorix.els.lk.data.NotificationFilters
import su.synorix.els.lk.data.NotificationPagination
import su.synorix.els.lk.data.PaymentHistoryRow
import su.synorix.els.lk.data.PaymentsHistory
import su.synorix.els.lk.data.PaymentsHistorySummary
import su.synorix.els.lk.data.ProfileSession
import su.synorix.els.lk.data.ProfileSessionsResult
import su.synorix.els.lk.data.SupportAction
import su.synorix.els.lk.data.SupportFilters
import su.synorix.els.lk.data.SupportMetadata
import su.synorix.els.lk.data.SupportOption
import su.synorix.els.lk.data.SupportPagination
import su.synorix.els.lk.data.SupportSummary
import su.synorix.els.lk.data.SupportTicket
import su.synorix.els.lk.data.SupportTickets
import su.synorix.els.lk.data.TariffChangeCurrent
import su.synorix.els.lk.data.TariffChangeOption
import su.synorix.els.lk.data.TariffChangeOptions

/**
 * Always returns exactly one web session and one mobile session. The caller's device id affects
 * only the mobile session's id and closeId. For example, "abcdef1234567890" yields id
 * "mobile:abcdef123456" and that full string as closeId.
 */
fun sampleProfileSessions(currentDeviceId: String): ProfileSessionsResult {
    // A blank device id falls back to a fixed one, so the current session never has an empty
    // closeId and its id always reads "mobile:" plus the first 12 characters of it.
    val effectiveDeviceId = currentDeviceId.ifBlank { "0123456789abcdef0123456789abcdef" }
    // The first list holds the web session with current false, and the second holds the mobile
    // session for this device with current true.
    return ProfileSessionsResult(
        listOf(
            ProfileSession(
                id = "web:demo",
                closeId = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa",
                kind = "web",
                title = "WEB личный кабинет",
                device = "Chrome · Windows",
                ip = "192.168.88.165",
                userAgent = "",
                createdAt = "2026-06-29 09:12:00",
                lastSeenAt = "2026-06-29 09:42:00",
                expiresAt = "2026-06-29 11:42:00",
                current = false,
            ),
        ),
        listOf(
            ProfileSession(
                id = "mobile:${effectiveDeviceId.take(12)}",
                closeId = effectiveDeviceId,
                kind = "mobile",
                title = "Android приложение",
                device = "Xiaomi 11T",
                ip = "192.168.88.165",
                userAgent = "ZTCabinetAndroid",
                createdAt = "2026-06-29 09:10:00",
                lastSeenAt = "2026-06-29 09:45:00",
                expiresAt = "",
                current = true,
            ),
        ),
    )
}

/**
 * The only values taken from the user are id and login; everything else is fixed. monthlyTotal of
 * 260.0 is the tariff's 10.0 plus the 250.0 service. In each month row the last value is the first
 * minus the second, for example 10000.0 − 260.0 = 9740.0.
 */
fun sampleDashboardSummary(user: CabinetUser): DashboardSummary = DashboardSummary(
    contract = DashboardContract(
        userId = user.id,
        accountId = 1001,
        contractNumber = "1",
        login = user.login,
        displayName = "ООО \"Тест Клиент\"",
        clientType = "juridical",
        actualAddress = "000000, обл. Примерная, Примерск, Центральная, 1",
        legalAddress = "",
        phones = listOf(DashboardPhone("mobile", "+7 (900) 000 0000")),
        email = "client001@mail.example",
        connectDate = "2023-07-30T00:00:00+03:00",
        balance = -400.0,
        credit = 0.0,
        internet = DashboardInternet(true, "blocked", "Услуги отключены"),
    ),
    services = DashboardServices(
        tariffs = listOf(
            DashboardTariff(
                tariffId = 1,
                tariffLinkId = 1,
                name = "Ежемесячный",
                connectedFrom = "2026-05-01T00:00:00+03:00",
                nextTariffId = null,
                nextTariffName = "",
                services = listOf(
                    DashboardService(
                        serviceId = 1,
                        name = "Internet",
                        type = 2,
                        cost = 10.0,
                    ),
                ),
                monthlyTotal = 10.0,
            ),
        ),
        periodicServices = listOf(
            DashboardService(
                serviceId = 2,
                name = "Аренда ТВ приставки",
                type = 2,
                cost = 250.0,
            ),
        ),
        monthlyTotal = 260.0,
        counts = DashboardServiceCounts(
            tariffs = 1,
            periodicServices = 1,
            servicesTotal = 2,
        ),
    ),
    finance = DashboardFinance(
        chart = listOf(
            DashboardFinanceMonth("2026-01", "01.2026", 0.0, 20.0, -20.0),
            DashboardFinanceMonth("2026-02", "02.2026", 0.0, 20.0, -20.0),
            DashboardFinanceMonth("2026-03", "03.2026", 0.0, 20.0, -20.0),
            DashboardFinanceMonth("2026-04", "04.2026", 0.0, 20.0, -20.0),
            DashboardFinanceMonth("2026-05", "05.2026", 10000.0, 260.0, 9740.0),
            DashboardFinanceMonth("2026-06", "06.2026", 1000.0, 260.0, 740.0),
        ),
        lastPayments = listOf(
            DashboardPayment(1000.0, "2026-06-24T12:51:00+03:00", "Оплата наличными", ""),
            DashboardPayment(10000.0, "2026-05-01T12:39:00+03:00", "Оплата наличными", ""),
        ),
        recommendedPayment = 660.0,
        promisedPayment = DashboardPromisedPayment(false, 0.0, null),
    ),
    promisedPaymentEligibility = DashboardPromisedPaymentEligibility(true, "", 260.0),
    telephony = DashboardTelephony(
        available = true,
        hasTelephonyAccount = true,
        numbers = emptyList(),
        callsTotal = 0,
        minutesTotal = 0,
        costTotal = 0.0,
        directions = emptyList(),
        billing = DashboardTelephonyBilling(
            available = true,
            accountIds = listOf(1009),
            monthlyTotal = 184.3,
            status = "active",
            message = "Телефония активна",
            balance = 220.0,
            tariffs = listOf(
                DashboardTelephonyTariff(
                    tariffLinkId = 1,
                    tariffId = 11,
                    name = "Городской номер",
                    connectedFrom = null,
                    nextTariffId = null,
                    nextTariffName = "",
                    services = listOf(
                        DashboardTelephonyService(
                            serviceId = 301,
                            name = "Абонентская линия",
                            type = 2,
                            cost = 220.0,
                        ),
                    ),
                    monthlyTotal = 220.0,
                ),
            ),
            additionalServices = emptyList(),
        ),
    ),
    tickets = DashboardTickets(
        available = true,
        count6m = 5,
        openCount = 4,
        openItems = listOf(
            DashboardTicket(
                id = "112020",
                date = "2026-06-26T12:51:00+03:00",
                typeName = "ТТ Домофония",
                subtypeName = "Новое подключение",
                stateName = "Новая",
                status = "open",
            ),
            DashboardTicket(
                id = "112019",
                date = "2026-06-26T12:39:00+03:00",
                typeName = "ТТ IPTV Клиент",
                subtypeName = "Другое",
                stateName = "В работе",
                status = "open",
            ),
        ),
        message = "",
    ),
    accountNotice = null,
    generatedAt = "2026-06-28T20:50:00+03:00",
)

/**
 * The period only separates All from every other value. Any non-All period uses the same fixed
 * cutoff, so it keeps the two recent rows, while All keeps all three. A null date is compared as
 * the empty string, which sorts before any date, so such a row survives only under All. A row
 * dated on the cutoff day itself passes, because the longer timestamp sorts after its date prefix.
 */
fun samplePaymentsHistory(user: CabinetUser, period: HistoryPeriod = HistoryPeriod.SixMonths): PaymentsHistory {
    // ISO dates compare correctly as plain strings
    val payments = listOf(
        PaymentHistoryRow(1201, 1000.0, "2026-06-24T12:51:00+03:00", "2026-06-24T12:51:00+03:00", "112020", 1, "Оплата наличными", "", false, "active", "Проведён", null),
        PaymentHistoryRow(1192, 10000.0, "2026-05-01T12:39:00+03:00", "2026-05-01T12:39:00+03:00", "", 1, "Оплата наличными", "", false, "active", "Проведён", null),
        PaymentHistoryRow(1094, 100.0, "2023-07-30T10:12:00+03:00", "2023-07-30T10:12:00+03:00", "", 7, "Доверительный платёж", "Тестовая операция", false, "active", "Проведён", null),
    ).filter { period == HistoryPeriod.All || (it.date ?: "") >= "2025-12-01" }
    // The summary is computed from the filtered rows only: their count, the sum of all amounts,
    // the sum of positive amounts and the sum of negative amounts. With the default period the two
    // rows give 1000.0 + 10000.0 = 11000.0 for both the total and the positive sum, and 0.0 for
    // the negative sum, since no row is negative. With All the totals become 11100.0.
    return PaymentsHistory(sampleHistoryContract(user), payments, PaymentsHistorySummary(payments.size, 1, 1, 100, payments.sumOf { it.amount }, payments.filter { it.amount > 0 }.sumOf { it.amount }, payments.filter { it.amount < 0 }.sumOf { it.amount }), "2026-06-29T20:00:00+03:00")
}

/**
 * Returns the tickets that pass all three filters at once, with a summary, filter echo and
 * metadata built to match them.
 */
fun sampleSupportTickets(user: CabinetUser, period: HistoryPeriod = HistoryPeriod.SixMonths, status: SupportStatusFilter = SupportStatusFilter.All, search: String = ""): SupportTickets {
    val all = listOf(
        SupportTicket(112020, user.id, "2026-06-26T12:51:00+03:00", "Не работает домофония, нужна проверка линии и оборудования.", 1, "ТТ Домофония", 4, "Новое подключение", 1, "Новая", 2, true, false, listOf(SupportAction(7001, "2026-06-26T12:51:00+03:00", "Заявка принята в работу.", 1, 1, "Создание заявки"))),
        SupportTicket(112019, user.id, "2026-06-26T12:39:00+03:00", "IPTV периодически зависает вечером, требуется диагностика.", 2, "ТТ IPTV Клиент", 8, "Другое", 2, "В работе", 2, true, false, listOf(SupportAction(6998, "2026-06-26T12:41:00+03:00", "Специалист проверяет параметры подключения.", 3, 2, "Комментарий"))),
        SupportTicket(111880, user.id, "2026-04-12T10:15:00+03:00", "Падала скорость доступа к интернету.", 3, "ТТ Интернет", 2, "Скорость", 4, "Закрыта", 2, false, true, listOf(SupportAction(6810, "2026-04-12T13:20:00+03:00", "Проблема устранена после настройки порта.", 2, 2, "Решение"))),
    )
    // The search is trimmed and lowercased with the Russian locale so that Cyrillic text matches
    // regardless of case. A blank or whitespace-only search matches every ticket. The untrimmed
    // original is what gets echoed back in the filters.
    val query = search.trim().lowercase(Locale("ru", "RU"))
    // The search is a substring test over the id, description, type, subtype and state name joined
    // with single spaces. A query can therefore span two fields: "112020 не" matches the first
    // ticket, because its id is followed by a description that starts with "Не". The status branch
    // relies on each ticket's isOpen and isCompleted flags rather than on its state name.
    val tickets = all.filter { ticket ->
        (period == HistoryPeriod.All || (ticket.date ?: "") >= "2025-12-01") &&
            when (status) { SupportStatusFilter.All -> true; SupportStatusFilter.Open -> ticket.isOpen; SupportStatusFilter.Completed -> ticket.isCompleted } &&
            (query.isBlank() || listOf(ticket.id.toString(), ticket.description, ticket.typeName, ticket.subtypeName, ticket.stateName).joinToString(" ").lowercase(Locale("ru", "RU")).contains(query))
    }
    // Summary counts are taken from the filtered tickets, and the actions figure sums each
    // ticket's action list. Each ticket has one action, so with no filter this gives 3. The
    // date-from in the echoed filters depends only on whether period is All. Pagination and the
    // type and state option lists are fixed and do not change with the filters.
    return SupportTickets(true, tickets, SupportSummary(tickets.size, tickets.count { it.isOpen }, tickets.count { it.isCompleted }, tickets.sumOf { it.actions.size }), SupportPagination(1, 1, 10), SupportFilters(if (period == HistoryPeriod.All) "2000-01-01" else "2025-12-29", "2026-06-29", status.apiValue, search, 10, 1), SupportMetadata(listOf(SupportOption(1, "ТТ Домофония"), SupportOption(2, "ТТ IPTV Клиент"), SupportOption(3, "ТТ Интернет")), listOf(SupportOption(1, "Новая"), SupportOption(2, "В работе"), SupportOption(4, "Закрыта"))), "")
}

/**
 * Each period maps to its own cutoff, and rows are kept when their date string is not less than
 * it. The oldest row is earlier than every cutoff, so it never appears. A row dated exactly on a
 * cutoff day is kept, because the full timestamp sorts after its bare date.
 */
fun sampleExpensesHistory(user: CabinetUser, period: ExpenseHistoryPeriod = ExpenseHistoryPeriod.TwoMonths): ExpensesHistory {
    // This is a when expression, so it must cover every ExpenseHistoryPeriod value. Adding a new
    // value stops compilation until a cutoff is given here.
    val minDate = when (period) { ExpenseHistoryPeriod.TwoMonths -> "2026-05-01"; ExpenseHistoryPeriod.FourMonths -> "2026-03-01"; ExpenseHistoryPeriod.SixMonths -> "2026-01-01" }
    val rows = listOf(
        ExpenseHistoryRow(301, "", "discount-301", "2026-06-01T00:00:00+03:00", 260.0, 260.0, 1, "Internet", "periodic", "Периодическая услуга", "Ежемесячный", 11),
        ExpenseHistoryRow(284, "", "discount-284", "2026-05-01T00:00:00+03:00", 260.0, 260.0, 1, "Internet", "periodic", "Периодическая услуга", "Ежемесячный", 11),
        ExpenseHistoryRow(116, "", "discount-116", "2023-07-30T00:00:00+03:00", 100.0, 100.0, 2, "Аренда ТВ приставки", "periodic", "Периодическая услуга", "", 12),
    ).filter { (it.date ?: "") >= minDate }
    // The periodic and one-time subtotals are split on the type string. No row here has type
    // "one_time", so the one-time sum is always 0.0.
    val periodic = rows.filter { it.type == "periodic" }
    val oneTime = rows.filter { it.type == "one_time" }
    // average() of an empty list is NaN, which is replaced by 0.0 when the filter leaves nothing.
    // With the default two rows this gives a total of 520.0, an average of 260.0, 1 distinct
    // service id (both rows use 1), a periodic total of 520.0 and a one-time total of 0.0.
    return ExpensesHistory(sampleHistoryContract(user), rows, ExpensesHistorySummary(rows.size, 1, 1, 100, rows.sumOf { it.amount }, rows.map { it.amount }.average().let { if (it.isNaN()) 0.0 else it }, rows.map { it.serviceId }.distinct().size, periodic.sumOf { it.amount }, oneTime.sumOf { it.amount }), "2026-06-29T20:00:00+03:00")
}

/**
 * The account 1001 and contract "1" match the dashboard contract. A blank display name falls back
 * to the fixed company name, while the login is always the user's own.
 */
fun sampleHistoryContract(user: CabinetUser): HistoryContract = HistoryContract(1001, "1", user.displayName.ifBlank { "ООО \"Тест Клиент\"" }, user.login)

/**
 * The current block copies the link id, tariff id, next tariff id, connect date, name and next
 * name from the passed tariff; userId, accountId and discountPeriodId are fixed. The two options
 * are constant and are not filtered against the current tariff, so a tariff whose id is 2 or 3 is
 * still offered itself.
 */
fun sampleTariffChangeOptions(tariff: DashboardTariff): TariffChangeOptions = TariffChangeOptions(
    available = true,
    message = "",
    current = TariffChangeCurrent(
        userId = 1,
        accountId = 1001,
        tariffLinkId = tariff.tariffLinkId,
        tariffId = tariff.tariffId,
        nextTariffId = tariff.nextTariffId,
        discountPeriodId = 1,
        linkDate = tariff.connectedFrom,
        name = tariff.name,
        nextName = tariff.nextTariffName,
    ),
    options = listOf(
        TariffChangeOption(
            ruleId = 1,
            tariffId = 2,
            name = "Ежемесячный плюс",
            speed = "100 Мбит/с",
            amount = 450.0,
            amountRaw = "450",
            traffic = "Безлимит",
            overloadAmount = 0.0,
            type = 0,
            sector = 0,
        ),
        TariffChangeOption(
            ruleId = 2,
            tariffId = 3,
            name = "Ежемесячный максимум",
            speed = "300 Мбит/с",
            amount = 650.0,
            amountRaw = "650",
            traffic = "Безлимит",
            overloadAmount = 0.0,
            type = 0,
            sector = 0,
        ),
    ),
)

/**
 * Filters a fixed list of four notifications by status and category and wraps the result with
 * counts, the echoed filter values and single-page pagination.
 */
fun sampleNotifications(
    user: CabinetUser,
    status: NotificationStatusFilter = NotificationStatusFilter.All,
    category: NotificationCategoryFilter = NotificationCategoryFilter.All,
): NotificationCenter {
    // The third notification's text starts with the user's display name, or with the login when
    // the name is blank, so it is the only item that varies with the user.
    val items = listOf(
        CabinetNotification(
            1,
            "finance",
            "success",
            "billing",
            "payment.received",
            "Зачислен платёж",
            "Поступила оплата 1 000 ₽. Текущий баланс: 600 ₽.",
            "2026-06-30 15:40:00",
            "2026-06-30 15:40:00",
            "",
            "",
            "",
            false,
            false,
            NotificationAction("open_payments"),
        ),
        CabinetNotification(
            2,
            "support",
            "info",
            "billing",
            "support.ticket_comment_added",
            "Новый комментарий в заявке",
            "В заявке #112020 появился новый комментарий от технического отдела.",
            "2026-06-29 18:12:00",
            "2026-06-29 18:12:00",
            "",
            "",
            "",
            false,
            false,
            NotificationAction("open_support"),
        ),
        CabinetNotification(
            3,
            "security",
            "warning",
            "manual",
            "manual.message",
            "Проверьте активные сеансы",
            "${user.displayName.ifBlank { user.login }}, если вы не узнаёте один из входов, закройте его в профиле.",
            "2026-06-28 12:05:00",
            "",
            "2026-06-28 12:10:00",
            "",
            "",
            true,
            false,
            NotificationAction("open_profile"),
        ),
        CabinetNotification(
            4,
            "service",
            "info",
            "billing",
            "tariff.change_requested",
            "Заявка на смену тарифа принята",
            "Заявка на переход на тариф «Ежемесячный плюс» принята.",
            "2026-06-27 09:30:00",
            "2026-06-27 09:30:00",
            "2026-06-27 09:35:00",
            "",
            "",
            true,
            false,
            NotificationAction("open_dashboard"),
        ),
    )
    // An item is kept only when both its status and its category match. The category check is
    // independent of read or archived state.
    val filtered = items.filter { item ->
        val statusMatches = when (status) {
            // All still excludes archived items, so it does not return every notification.
            NotificationStatusFilter.All -> !item.archived
            NotificationStatusFilter.Unread -> !item.read && !item.archived
            // Archived returns archived items whether or not they have been read.
            NotificationStatusFilter.Archived -> item.archived
        }
        // The category is matched by comparing the item's category string with the filter's
        // apiValue. A category value that no item carries gives an empty list rather than an
        // error.
        val categoryMatches = category == NotificationCategoryFilter.All || item.category == category.apiValue
        statusMatches && categoryMatches
    }
    // The page number, page size 30 and the no-more-pages flag are fixed. The total reported in
    // pagination is the filtered size, so it can be smaller than the four items built above.
    return NotificationCenter(
        items = filtered,
        // unread count covers all notifications, not only the filtered ones
        unreadCount = items.count { !it.read && !it.archived },
        filters = NotificationFilters(status.apiValue, category.apiValue, 1, 30),
        pagination = NotificationPagination(1, 30, filtered.size, 1, false),
        generatedAt = "2026-06-30T15:45:00+03:00",
    )
}
