/*
 * Maps a JSON reply onto PasswordRecoveryStart field by field. Missing recovery_id or expires_in
 * fall back to 0, and missing strings fall back to empty text, so no key is required.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal object PasswordRecoveryStartParser : (JSONObject) -> PasswordRecoveryStart {
    override fun invoke(json: JSONObject) = PasswordRecoveryStart(
        recoveryId = json.optInt("recovery_id", 0),
        token = json.optString("token"),
        phone = json.optString("phone"),
        maskedPhone = json.optString("masked_phone"),
        expiresIn = json.optInt("expires_in", 0),
        message = json.optString("message"),
    )
}
