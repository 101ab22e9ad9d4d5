/*
 * Minimal user record; displayName defaults to an empty string when not supplied.
 */
package su.synorix.els.lk.data

data class CabinetUser(
    val id: Int,
    val login: String,
    val displayName: String = "",
)
