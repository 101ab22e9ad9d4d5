package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object PreviewLambda5 {
    /**
     * Shows three PIN digits entered, not busy, no error; every callback is empty.
     */
    val preview: @Composable () -> Unit = {
        UnlockScreen(user = CabinetUser(contractId = 1, username = "Александр"), pinInput = "123", unlockBusy = false, unlockErrorText = null, onPinChange = PreviewLambda5_1::onPinChange, onQuickPick = PreviewLambda5_2::onQuickPick, onUnlock = PreviewLambda5_3::onUnlock, onBackToSignIn = PreviewLambda5_4::onBackToSignIn)
    }
}
