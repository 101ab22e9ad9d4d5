/*
 * Stand-in for the host's FCM token service (Google Play services behind
 * FirebaseMessaging.getToken()), which Robolectric cannot reach: a Robolectric shadow whose
 * getToken() returns a completed Task with a fixed token. Only getToken is replaced;
 * FirebaseMessaging.getInstance() and the rest stay real. Use with
 * @Config(shadows = [ShadowFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"]).
 */
package su.synorix.els.lk.stubs.fcm

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = FirebaseMessaging::class, isInAndroidSdk = false)
class ShadowFirebaseMessaging {
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(TOKEN)

    companion object {
        const val TOKEN = "fcm-stand-in-token-0001"
    }
}
