/*
 * Holds access state: a blocked flag plus a status and a label string.
 */
package su.synorix.els.lk.data

data class DashboardInternet(
    val blocked: Boolean,
    val status: String,
    val label: String
)
