/*
 * Holds three strings, and the data class compares instances by value through its generated
 * equals.
 */
package su.synorix.els.lk

data class FeedItem(
    val title: String,
    val subtitle: String,
    val status: String
)
