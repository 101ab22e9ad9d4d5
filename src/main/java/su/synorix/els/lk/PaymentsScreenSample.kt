package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object PaymentsScreenSample {
    /**
     * Passes a null client and a user that has a display name.
     */
    val preview: @Composable () -> Unit = {
        PaymentsScreen(
            client = null,
            baseUrl = "https://cabinet.example/",
            user = CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\"")
        )
    }
}
