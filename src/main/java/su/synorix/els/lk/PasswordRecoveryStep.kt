/*
 * Enumerates the password recovery steps: phone, code, password and support.
 */
package su.synorix.els.lk

internal enum class PasswordRecoveryStep {
    Phone,
    Code,
    Password,
    Support
}
