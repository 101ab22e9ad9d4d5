/*
 * Holds shared PIN constants and the screen palette, and turns push-notification intent extras
 * into navigation data. pushNavigationTarget and sectionForNotificationAction use the same
 * "open_*" action strings, and sanitizePinInput limits typed PIN text.
 */
package su.synorix.els.lk

import android.content.Intent
import androidx.compose.ui.graphics.Color

const val PIN_LENGTH = 5
const val PIN_COMPLETE_DELAY_MS = 120L
const val SHOW_PROMISED_PAYMENT_BUTTON_IN_DEVELOPMENT = false
val pinInk = Color(0xFF0F2433)
val pinMutedInk = Color(0xFF536675)
val pinGreen = Color(0xFF66B62A)
val pinPanel = Color(0xFFFFFFFF)
val pinBorder = Color(0xFFD8E4EC)
val pinPageBase = Color(0xFFF4F7F9)
val pinPageFacet = Color(0xFFE4EEF5)
val pinPageFacetDark = Color(0xFFDCE8F0)
val dashboardDanger = Color(0xFFD6553D)
val dashboardWarning = Color(0xFFD99B18)
val dashboardBlue = Color(0xFF3D7FA3)
val WebTopbarBg = Color(0xFF253542)
val WebTopbarDivider = Color(0xFF56667B)
val WebTopbarIcon = Color(0xFF8697B3)

/**
 * Input is trimmed before matching, so " open_payments " gives Payments. "open_security" shares
 * Profile with "open_profile", and unknown or empty actions fall back to Notifications.
 */
fun sectionForNotificationAction(actionType: String): CabinetSection =
    when (actionType.trim()) {
        "open_dashboard" -> CabinetSection.Dashboard
        "open_payments" -> CabinetSection.Payments
        "open_expenses" -> CabinetSection.Expenses
        "open_support" -> CabinetSection.Support
        "open_profile" -> CabinetSection.Profile
        "open_security" -> CabinetSection.Profile
        "open_notifications" -> CabinetSection.Notifications
        "open_payment" -> CabinetSection.Pay
        else -> CabinetSection.Notifications
    }

fun Intent.pushNavigationTarget(): PushNavigationTarget? {
    // A positive numeric string extra wins. Otherwise the int extra is tried, and zero or negative
    // values count as absent, so "0" then an int of 0 yields null.
    val pushNotificationId = getStringExtra("notification_id")?.toIntOrNull()?.takeIf { it > 0 }
        ?: getIntExtra("notification_id", 0).takeIf { it > 0 }
    val actionType = getStringExtra("action_type").orEmpty().trim()
    val eventType = getStringExtra("event_type").orEmpty().trim()
    val category = getStringExtra("category").orEmpty().trim()
    val severity = getStringExtra("severity").orEmpty().trim()
    // Only returns null when id, action and event are all missing. Category or severity alone
    // never produce a target.
    if (pushNotificationId == null && actionType.isBlank() && eventType.isBlank()) return null
    return PushNavigationTarget(
        notificationId = pushNotificationId,
        actionType = actionType.ifBlank { "open_notifications" },
        eventType = eventType,
        category = category,
        severity = severity
    )
}

/**
 * Non-digits are dropped before cutting to PIN_LENGTH, so "12a3-456" becomes "12345".
 */
fun sanitizePinInput(value: String): String =
    value.filter { it.isDigit() }.take(PIN_LENGTH)
