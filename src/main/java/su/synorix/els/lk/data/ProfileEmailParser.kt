/*
 * Keeps the reply's message and email strings; either one becomes empty text if it is missing.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal object ProfileEmailParser : (JSONObject) -> ProfileUpdateResult {
    override fun invoke(json: JSONObject) = ProfileUpdateResult(json.optString("message"), email = json.optString("email"))
}
