/*
 * Bundles all six filter values into one value, none of them optional or defaulted.
 */
package su.synorix.els.lk.data

data class SupportFilters(
    val dateFrom: String,
    val dateTo: String,
    val status: String,
    val search: String,
    val limit: Int,
    val page: Int
)
