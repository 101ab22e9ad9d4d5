/*
 * Wraps only the reply's message in a ProfileUpdateResult; it is empty when absent.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal object ProfilePasswordParser : (JSONObject) -> ProfileUpdateResult {
    override fun invoke(json: JSONObject) = ProfileUpdateResult(json.optString("message"))
}
