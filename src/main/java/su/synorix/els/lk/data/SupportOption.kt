/*
 * Pairs an integer support option id with its name string.
 */
package su.synorix.els.lk.data

data class SupportOption(val id: Int, val name: String)
