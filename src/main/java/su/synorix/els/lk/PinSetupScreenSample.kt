/*
 * Holds a Compose preview of PinSetupScreen for a sample user, with two PIN characters typed, an
 * empty confirmation, no message and no submission in progress.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object PinSetupScreenSample {
    val preview: @Composable () -> Unit = {
        PinSetupScreen(user = CabinetUser(id = 1, login = "client001"), pin = "12", pinConfirm = "", isSubmitting = false, message = null, onPinChange = PinSetupSamplePinChange::onPinChange, onPinConfirmChange = PinSetupSampleConfirmChange::onConfirmPinChange, onSubmit = PinSetupSampleSubmit::onSubmit, onSkip = PinSetupSampleSkip::onSkipSetup)
    }
}
