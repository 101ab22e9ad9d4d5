/*
 * Turns a JSON reply into an AuthStatus by handing it to the client's toAuthStatus with the flag
 * set to true.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal class LoginStatusParser(private val client: CabinetApiClient) : (JSONObject) -> AuthStatus {
    override fun invoke(json: JSONObject) = client.toAuthStatus(json, true)
}
