/*
 * Bundles a list of tickets with its summary, pagination, filters, metadata and message.
 */
package su.synorix.els.lk.data

data class SupportTickets(
    val available: Boolean,
    val items: List<SupportTicket>,
    val summary: SupportSummary,
    val pagination: SupportPagination,
    val filters: SupportFilters,
    val metadata: SupportMetadata,
    val message: String
)
