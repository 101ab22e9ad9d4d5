package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object PaymentHistoryScreenSample {
    /**
     * Uses the same inputs as PaymentsScreenSample: null client, address and user.
     */
    val preview: @Composable () -> Unit = {
        PaymentHistoryScreen(
            client = null,
            baseUrl = "https://cabinet.example/",
            user = CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\"")
        )
    }
}
