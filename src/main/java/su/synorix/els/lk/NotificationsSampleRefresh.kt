/*
 * Refresh handler that does no work and always reports false.
 */
package su.synorix.els.lk

internal object NotificationsSampleRefresh {
    suspend fun onRefresh(): Boolean {
        return false
    }
}
