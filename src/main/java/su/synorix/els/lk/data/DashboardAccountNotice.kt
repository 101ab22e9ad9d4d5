/*
 * Dashboard notice whose body is an ordered list of paragraphs, with one labelled primary link and
 * an image URL.
 */
package su.synorix.els.lk.data

data class DashboardAccountNotice(
    val id: String,
    val type: String,
    val title: String,
    val paragraphs: List<String>,
    val primaryLabel: String,
    val primaryUrl: String,
    val imageUrl: String,
)
