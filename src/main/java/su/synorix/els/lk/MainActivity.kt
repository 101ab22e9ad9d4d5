/*
 * Hosts the Compose UI and connects it to Android services. onCreate and onNewIntent both store
 * the intent's push navigation target in observable state. CabinetRoot therefore recomposes with
 * the newest target and can clear it through the lambda it receives. The API client and both
 * stores are kept with remember and passed in along with showBiometricUnlock. showBiometricUnlock
 * checks that a strong biometric or a device credential can be used, and only then shows the
 * system prompt.
 */
package su.synorix.els.lk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.LocalAuthStore
import su.synorix.els.lk.data.MobileTokenStore
import su.synorix.els.lk.ui.theme.ZTCabinetTheme

class MainActivity : FragmentActivity() {
    /**
     * This is Compose state, so a target that arrives while the activity is alive recomposes
     * CabinetRoot, and null means there is nothing to navigate to.
     */
    private val pushNavigationTarget = mutableStateOf<PushNavigationTarget?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The target is read before setContent, so the first composition already sees the target
        // from the launching intent.
        pushNavigationTarget.value = intent.pushNavigationTarget()
        requestNotificationPermissionIfNeeded()

        setContent {
            ZTCabinetTheme {
                val context = LocalContext.current
                // remember keeps one instance of each across recompositions, but a recreated
                // activity, for example after rotation, builds new ones.
                val client = remember { CabinetApiClient(context) }
                val store = remember { LocalAuthStore(context) }
                val mobileTokenStore = remember { MobileTokenStore(context) }
                CabinetRoot(
                    client,
                    store,
                    mobileTokenStore,
                    pushNavigationTarget.value,
                    { pushNavigationTarget.value = null },
                    ::showBiometricUnlock
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The stored intent is replaced so that later reads of intent return this one and not the
        // launch intent.
        setIntent(intent)
        pushNavigationTarget.value = intent.pushNavigationTarget()
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on, so
        // earlier versions skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2401)
    }

    /**
     * When the device cannot authenticate, this reports a message through onError and returns
     * without showing a prompt. Otherwise onSuccess runs after the prompt succeeds.
     */
    private fun showBiometricUnlock(onSuccess: () -> Unit, onError: (String) -> Unit) {
        val context = this
        val biometricManager = BiometricManager.from(context)
        when (biometricManager.canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)) {
            // This is the only case that goes on to build the prompt.
            BiometricManager.BIOMETRIC_SUCCESS -> Unit
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                onError("Сначала настройте отпечаток, лицо или код блокировки в Android.")
                return
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                onError("На устройстве нет биометрического датчика.")
                return
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                onError("Биометрия временно недоступна.")
                return
            }
            else -> {
                onError("Биометрия недоступна на этом устройстве.")
                return
            }
        }

        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(context),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // User-initiated or system cancellations are not reported as errors
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                        errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                        errorCode != BiometricPrompt.ERROR_CANCELED
                    ) {
                        onError(errString.toString())
                    }
                }

                // The system calls this for each unrecognised attempt while the prompt stays open,
                // so onError can fire several times before success or dismissal.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    onError("Не удалось подтвердить личность.")
                }
            }
        )
        // No negative button text is set, because the builder rejects one when DEVICE_CREDENTIAL
        // is allowed; the system offers the lock-screen credential instead.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Личный кабинет ЗТ")
                .setSubtitle("Подтвердите вход")
                .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                .build()
        )
    }
}
