/*
 * Wraps one notification action type string; equality compares only it.
 */
package su.synorix.els.lk.data

data class NotificationAction(val type: String)
