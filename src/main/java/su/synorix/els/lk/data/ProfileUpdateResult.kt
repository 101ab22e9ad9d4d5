/*
 * Carries a required message, while phone defaults to null and email to empty.
 */
package su.synorix.els.lk.data

data class ProfileUpdateResult(
    val message: String,
    val phone: DashboardPhone? = null,
    val email: String = ""
)
