/*
 * Builds a MobileRegistration from a JSON reply. The device id and name come from the nested
 * device object, and the refresh token comes from the top level. Any absent string becomes empty
 * text through optString.
 */
package su.synorix.els.lk.data

import org.json.JSONObject

internal object MobileRegistrationParser : (JSONObject) -> MobileRegistration {
    // A missing "device" object yields empty device fields
    override fun invoke(json: JSONObject) = (json.optJSONObject("device") ?: JSONObject()).let { device ->
        MobileRegistration(
            deviceId = device.optString("device_id"),
            deviceName = device.optString("device_name"),
            refreshToken = json.optString("refresh_token"),
        )
    }
}
