package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object PreviewLambda3 {
    /**
     * Arguments are positional, so their order must follow NotificationsScreen's parameters; the
     * first is null.
     */
    val preview: @Composable () -> Unit = {
        NotificationsScreen(
            null,
            "https://cabinet.example/",
            CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\""),
            { PreviewLambda3_1.onRefresh() },
            PreviewLambda3_2::onNotInvoiceFoundHintDismiss,
            PreviewLambda3_3::onGoToSection,
            PreviewLambda3_4::onGoToSection
        )
    }
}
