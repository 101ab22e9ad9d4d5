/*
 * Describes one profile session as immutable text fields plus the current flag, none of them
 * nullable.
 */
package su.synorix.els.lk.data

data class ProfileSession(
    val id: String,
    val closeId: String,
    val kind: String,
    val title: String,
    val device: String,
    val ip: String,
    val userAgent: String,
    val createdAt: String,
    val lastSeenAt: String,
    val expiresAt: String,
    val current: Boolean
)
