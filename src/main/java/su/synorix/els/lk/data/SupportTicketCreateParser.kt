/*
 * Reads message and ticket_id only; a missing id becomes 0 and a missing message becomes empty.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal object SupportTicketCreateParser : (JSONObject) -> SupportMutationResult {
    override fun invoke(json: JSONObject) = SupportMutationResult(json.optString("message"), json.optInt("ticket_id"))
}
