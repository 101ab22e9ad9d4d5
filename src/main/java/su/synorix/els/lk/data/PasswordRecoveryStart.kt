/*
 * Carries a recovery id and token, full and masked phone strings, an integer expiresIn and a
 * message.
 */
package su.synorix.els.lk.data

data class PasswordRecoveryStart(
    val recoveryId: Int,
    val token: String,
    val phone: String,
    val maskedPhone: String,
    val expiresIn: Int,
    val message: String,
)
