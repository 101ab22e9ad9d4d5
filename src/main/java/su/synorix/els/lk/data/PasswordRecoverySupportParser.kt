/*
 * Keeps only the reply's message string, which is empty when the key is absent.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal object PasswordRecoverySupportParser : (JSONObject) -> PasswordRecoveryResult {
    override fun invoke(json: JSONObject) = PasswordRecoveryResult(json.optString("message"))
}
