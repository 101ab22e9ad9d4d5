package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object PreviewLambda6 {
    /**
     * Passes a null currentAmountRub and a user that has an organisation name.
     */
    val preview: @Composable () -> Unit = {
        PaymentsScreen(
            currentAmountRub = null,
            serviceAddress = "https://cabinet.example/",
            user = CabinetUser(contractId = 1, username = "client001", orgName = "ООО \"Тест Клиент\"")
        )
    }
}
