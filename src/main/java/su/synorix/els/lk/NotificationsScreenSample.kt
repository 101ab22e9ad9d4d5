/*
 * Provides a preview lambda that draws NotificationsScreen with a null client, a sample user and
 * stub callbacks from the sample objects.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

/**
 * The refresh stub returns false, and the other stubs ignore their arguments, so no callback
 * changes anything.
 */
internal object NotificationsScreenSample {
    /**
     * Arguments are positional, so their order must follow NotificationsScreen's parameters; the
     * first is null.
     */
    val preview: @Composable () -> Unit = {
        NotificationsScreen(
            null,
            "https://cabinet.example/",
            CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\""),
            { NotificationsSampleRefresh.onRefresh() },
            NotificationsSampleAuthRequired::onNotInvoiceFoundHintDismiss,
            NotificationsSampleUnreadCount::onGoToSection,
            NotificationsSampleOpenSection::onGoToSection
        )
    }
}
