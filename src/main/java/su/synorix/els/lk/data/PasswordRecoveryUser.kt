/*
 * Identifies one account by integer id, login, contract number and display name, all of them
 * non-null.
 */
package su.synorix.els.lk.data

data class PasswordRecoveryUser(
    val id: Int,
    val login: String,
    val contractNumber: String,
    val displayName: String,
)
