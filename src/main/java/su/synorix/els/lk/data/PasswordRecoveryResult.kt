/*
 * Wraps a password recovery result's message text as a data class.
 */
package su.synorix.els.lk.data

data class PasswordRecoveryResult(val message: String)
