/*
 * Discards the reply body entirely; invoking it does nothing beyond returning Unit.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal object RevokeMobileDeviceResponseHandler : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) = Unit
}
