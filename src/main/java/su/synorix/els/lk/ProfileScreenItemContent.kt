/*
 * Lazy-list item that shows either a status strip with a reload action or the current message. It
 * reads the shared message state on each composition. A null or blank message gives
 * DashboardStatusStrip, driven by isLoading. Its callback hands loadProfile every state holder
 * this class received. Otherwise, PaymentMessage shows the text, styled by messageIsSuccess.
 */
package su.synorix.els.lk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.DashboardSummary
import su.synorix.els.lk.data.ProfileSessionsResult

internal class ProfileScreenItemContent(
    private val message: MutableState<String?>,
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val baseUrl: String,
    private val currentDeviceId: String,
    private val summary: MutableState<DashboardSummary?>,
    private val sessions: MutableState<ProfileSessionsResult?>,
    private val messageIsSuccess: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // This local copy shadows the field, so the code below reaches the field through the
        // qualified this.
        val message = this@ProfileScreenItemContent.message.value
        // Blank text such as "  " counts as no message, so the strip is shown instead of an empty
        // message box.
        if (message.isNullOrBlank()) {
            DashboardStatusStrip(
                isLoading.value,
                null,
                {
                    // loadProfile receives the same MutableState holders that this item reads, not
                    // snapshots of their values.
                    loadProfile(
                        apiClient = apiClient,
                        scope = scope,
                        isLoading = isLoading,
                        message = this@ProfileScreenItemContent.message,
                        onRefreshSession = onRefreshSession,
                        onAuthRequired = onAuthRequired,
                        baseUrl = baseUrl,
                        currentDeviceId = currentDeviceId,
                        summary = summary,
                        sessions = sessions,
                        messageIsSuccess = messageIsSuccess,
                    )
                },
            )
        } else {
            // orEmpty only satisfies the nullable type, because this branch has already found the
            // message non-blank.
            PaymentMessage(this@ProfileScreenItemContent.message.value.orEmpty(), messageIsSuccess.value)
        }
    }
}
