/*
 * Pairs a phone's type label with its value, both strings.
 */
package su.synorix.els.lk.data

data class DashboardPhone(val type: String, val value: String)
