/*
 * Builds PasswordRecoveryVerify by passing the users array to the client's toList with a fresh
 * per-item user parser. A missing expires_in defaults to 0, and a missing message defaults to
 * empty text.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal class PasswordRecoveryVerifyParser(private val client: CabinetApiClient) : (JSONObject) -> PasswordRecoveryVerify {
    override fun invoke(json: JSONObject) = PasswordRecoveryVerify(
        users = client.toList(json.optJSONArray("users"), PasswordRecoveryUserParser(client)),
        expiresIn = json.optInt("expires_in", 0),
        message = json.optString("message"),
    )
}
