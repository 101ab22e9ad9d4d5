/*
 * A history filter option: a string id and a name.
 */
package su.synorix.els.lk.data

data class HistoryFilterOption(val id: String, val name: String)
