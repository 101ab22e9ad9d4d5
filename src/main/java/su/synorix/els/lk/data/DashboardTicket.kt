/*
 * Holds one ticket summary, in which only the date may be null.
 */
package su.synorix.els.lk.data

data class DashboardTicket(
    val id: String,
    val date: String?,
    val typeName: String,
    val subtypeName: String,
    val stateName: String,
    val status: String
)
