/*
 * Holds authentication state with an optional user, plus an access block flag, message and code.
 */
package su.synorix.els.lk.data

data class AuthStatus(
    val authenticated: Boolean,
    val user: CabinetUser?,
    val accessBlocked: Boolean = false,
    val message: String = "",
    val code: String = "",
)
