/*
 * Groups base URL, device identity, user and refresh token into one immutable value.
 */
package su.synorix.els.lk.data

data class StoredMobileSession(
    val baseUrl: String,
    val deviceId: String,
    val deviceName: String,
    val user: CabinetUser,
    val refreshToken: String
)
