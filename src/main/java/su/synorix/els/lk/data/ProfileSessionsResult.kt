/*
 * Holds web and mobile session lists separately; message defaults to empty and both closed counts
 * to zero.
 */
package su.synorix.els.lk.data

data class ProfileSessionsResult(
    val webSessions: List<ProfileSession>,
    val mobileSessions: List<ProfileSession>,
    val message: String = "",
    val closedWebCount: Int = 0,
    val closedMobileCount: Int = 0
)
