/*
 * Returns the reply's unread_count, or 0 when the key is absent or non-numeric.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal object UnreadCountParser : (JSONObject) -> Int {
    override fun invoke(json: JSONObject): Int = json.optInt("unread_count", 0)
}
