/*
 * Reads message, ticket_id and action_id; a missing or non-numeric id becomes 0 through optInt's
 * default.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal object SupportTicketCommentParser : (JSONObject) -> SupportMutationResult {
    override fun invoke(json: JSONObject) = SupportMutationResult(json.optString("message"), json.optInt("ticket_id"), json.optInt("action_id"))
}
