/*
 * Carries a push notification's action details. Its section is recomputed from actionType on every
 * read.
 */
package su.synorix.els.lk

data class PushNavigationTarget(
    val notificationId: Int?,
    val actionType: String,
    val eventType: String,
    val category: String,
    val severity: String,
) {
    val section: CabinetSection
        get() = sectionForNotificationAction(actionType)
}
