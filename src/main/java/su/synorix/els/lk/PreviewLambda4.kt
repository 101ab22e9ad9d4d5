package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object PreviewLambda4 {
    /**
     * Shows two PIN digits entered, an empty confirmation, not busy and no error.
     */
    val preview: @Composable () -> Unit = {
        PinSetupScreen(user = CabinetUser(contractId = 1, username = "client001"), pinValue = "12", confirmPinValue = "", pinBusy = false, errorText = null, onPinChange = PreviewLambda4_1::onPinChange, onConfirmPinChange = PreviewLambda4_2::onConfirmPinChange, onQuickPick = PreviewLambda4_3::onQuickPick, onDone = PreviewLambda4_4::onDone)
    }
}
