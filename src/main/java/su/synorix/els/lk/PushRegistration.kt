/*
 * Fetches the Firebase messaging token and uploads it with a device id to the cabinet API in a
 * background coroutine. The upload is retried after a 419 once status has been called, or after a
 * 401 when onAuthRetry succeeds, and then once more through onAuthRetry. Shared preferences keep a
 * baseUrl|deviceId|token marker only after a success.
 */
package su.synorix.els.lk

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient

object PushRegistration {
    private const val PREFS = "zt_cabinet_push"
    private const val KEY_LAST_SENT = "last_sent"

    fun requestAndUpload(
        context: Context,
        apiClient: CabinetApiClient,
        baseUrl: String,
        deviceId: String,
        onAuthRetry: suspend () -> Boolean = { false }
    ) {
        if (deviceId.isBlank()) return
        // Exceptions thrown while getting the instance or its token task are discarded. A failed
        // task has no listener, so nothing is sent.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                upload(context, apiClient, baseUrl, deviceId, token, onAuthRetry)
            }
        }
    }

    fun upload(
        context: Context,
        apiClient: CabinetApiClient,
        baseUrl: String,
        deviceId: String,
        token: String,
        onAuthRetry: suspend () -> Boolean = { false }
    ) {
        if (deviceId.isBlank() || token.isBlank()) return

        // Маркер действительно отправленной пары.
        val sentMarker = "$baseUrl|$deviceId|$token"
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // A fresh scope is made for each call and tied to no lifecycle, so the request goes on
        // after the caller returns.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            var result = apiClient.updatePushToken(baseUrl, deviceId, token)
            if (result is ApiResult.Failure) {
                when (result.statusCode) {
                    419 -> {
                        apiClient.status(baseUrl)
                        result = apiClient.updatePushToken(baseUrl, deviceId, token)
                    }
                    401 -> if (onAuthRetry()) {
                        result = apiClient.updatePushToken(baseUrl, deviceId, token)
                    }
                }
            }
            // Example: a 401 whose first onAuthRetry returned false gets a second onAuthRetry
            // here, so onAuthRetry can run twice.
            if (result is ApiResult.Failure && (result.statusCode == 401 || result.statusCode == 419)) {
                if (onAuthRetry()) result = apiClient.updatePushToken(baseUrl, deviceId, token)
            }
            // A failure clears any earlier marker.
            when (result) {
                is ApiResult.Success -> prefs.edit().putString(KEY_LAST_SENT, sentMarker).apply()
                is ApiResult.Failure -> prefs.edit().remove(KEY_LAST_SENT).apply()
            }
        }
    }
}
