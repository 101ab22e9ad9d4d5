/*
 * Holds a composable lambda that draws UnlockScreen for a sample user, with PIN "123" entered,
 * nothing submitting and no message, its four callbacks passed as member references.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.CabinetUser

internal object UnlockScreenSample {
    val preview: @Composable () -> Unit = {
        UnlockScreen(user = CabinetUser(id = 1, login = "Александр"), pin = "123", isSubmitting = false, message = null, onPinChange = UnlockSamplePinChange::onPinChange, onUnlockByPin = UnlockSamplePinUnlock::onUnlockByPin, onUnlockByBiometric = UnlockSampleBiometricUnlock::onUnlock, onUsePassword = UnlockSampleUsePassword::onBackToSignIn)
    }
}
