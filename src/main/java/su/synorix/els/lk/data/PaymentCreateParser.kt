/*
 * Extracts form_url from the reply; a missing key yields empty text.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal object PaymentCreateParser : (JSONObject) -> PaymentCreateResult {
    override fun invoke(json: JSONObject) = PaymentCreateResult(json.optString("form_url"))
}
