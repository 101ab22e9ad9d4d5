package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object PreviewLambda7 {
    /**
     * Uses the same inputs as PreviewLambda6: null amount, address and user.
     */
    val preview: @Composable () -> Unit = {
        PaymentHistoryScreen(
            currentAmountRub = null,
            serviceAddress = "https://cabinet.example/",
            user = CabinetUser(contractId = 1, username = "client001", orgName = "ООО \"Тест Клиент\"")
        )
    }
}
