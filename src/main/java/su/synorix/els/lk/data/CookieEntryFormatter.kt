/*
 * Renders one map entry as key=value text, with neither part escaped nor trimmed.
 */
package su.synorix.els.lk.data

internal object CookieEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "${entry.key}=${entry.value}"
}
