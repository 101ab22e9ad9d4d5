package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object PreviewLambda2 {
    /**
     * Renders the app unlocked; outage reports go to an empty handler.
     */
    val preview: @Composable () -> Unit = {
        ZTCabinetApp(user = CabinetUser(contractId = 1, username = "demo"), appLocked = false, onManualOutageReport = PreviewLambda2_1::onManualOutage)
    }
}
