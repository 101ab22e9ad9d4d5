package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object PreviewLambda5 {
    /**
     * Shows three PIN digits entered, not busy, no error; every callback is empty.
     */
    val preview: @Composable () -> Unit = {
        UnlockScreen(user = CabinetUser(id = 1, login = "Александр"), pin = "123", isSubmitting = false, message = null, onPinChange = PreviewLambda5_1::onPinChange, onUnlockByPin = PreviewLambda5_2::onUnlockByPin, onUnlockByBiometric = PreviewLambda5_3::onUnlock, onUsePassword = PreviewLambda5_4::onBackToSignIn)
    }
}
