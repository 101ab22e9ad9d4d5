package su.synorix.els.lk

internal object UnlockSampleBiometricUnlock {
    /**
     * Empty handler: biometric unlock never succeeds here.
     */
    fun onUnlock() {
    }
}
