/*
 * Lists the cabinet sections in a fixed order, each with a screen title and a navigation label.
 */
package su.synorix.els.lk

enum class CabinetSection(val title: String, val navTitle: String) {
    Dashboard("Личный кабинет", "Главная"),
    Pay("Оплата", "Оплата"),
    Payments("Платежи", "Платежи"),
    Support("Поддержка", "Поддержка"),
    Expenses("Расходы", "Расходы"),
    Profile("Профиль", "Профиль"),
    Notifications("Сообщения", "Сообщения")
}
