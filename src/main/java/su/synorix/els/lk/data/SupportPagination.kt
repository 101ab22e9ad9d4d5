/*
 * Immutable value holding a page number, a page count and a limit.
 */
package su.synorix.els.lk.data

data class SupportPagination(
    val page: Int,
    val pages: Int,
    val limit: Int
)
