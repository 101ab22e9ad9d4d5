package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object CabinetAppSample {
    /**
     * Renders the cabinet, not submitting; logout goes to an empty handler.
     */
    val preview: @Composable () -> Unit = {
        ZTCabinetApp(user = CabinetUser(id = 1, login = "demo"), isSubmitting = false, onLogout = CabinetAppSampleLogout::onLogout)
    }
}
