/*
 * Exposes the client's toPasswordRecoveryUser as a function value that converts one JSON item per
 * call.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal class PasswordRecoveryUserParser(private val client: CabinetApiClient) : (JSONObject) -> PasswordRecoveryUser {
    override fun invoke(item: JSONObject) = client.toPasswordRecoveryUser(item)
}
