/*
 * Ignores the reply body and clears the client's session each time it is invoked.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal class LogoutResponseHandler(private val client: CabinetApiClient) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) = client.clearSession()
}
