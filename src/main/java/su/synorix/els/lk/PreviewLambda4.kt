package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object PreviewLambda4 {
    /**
     * Shows two PIN digits entered, an empty confirmation, not busy and no error.
     */
    val preview: @Composable () -> Unit = {
        PinSetupScreen(user = CabinetUser(id = 1, login = "client001"), pin = "12", pinConfirm = "", isSubmitting = false, message = null, onPinChange = PreviewLambda4_1::onPinChange, onPinConfirmChange = PreviewLambda4_2::onConfirmPinChange, onSubmit = PreviewLambda4_3::onSubmit, onSkip = PreviewLambda4_4::onDone)
    }
}
