/*
 * Device identity and refresh token passed to MobileTokenStore.saveSession.
 */
package su.synorix.els.lk.data

data class MobileRegistration(
    val deviceId: String,
    val deviceName: String,
    val refreshToken: String,
)
