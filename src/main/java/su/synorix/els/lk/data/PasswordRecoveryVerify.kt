/*
 * Groups a list of PasswordRecoveryUser entries, which may be empty, with an integer expiresIn and
 * a message.
 */
package su.synorix.els.lk.data

data class PasswordRecoveryVerify(
    val users: List<PasswordRecoveryUser>,
    val expiresIn: Int,
    val message: String,
)
