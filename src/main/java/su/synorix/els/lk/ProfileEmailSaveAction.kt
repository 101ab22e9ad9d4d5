/*
 * Saves a new profile e-mail when invoked. It checks the Compose input, sends it through the
 * cabinet API client in the given coroutine scope, and writes the outcome back into the shared
 * Compose states. The e-mail busy flag stays set for the whole request. A successful save closes
 * the editor and calls loadProfile with the same states so the summary and sessions reload. A 401
 * response goes to onAuthRequired instead of being shown as a message.
 */
package su.synorix.els.lk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient

/**
 * Because it implements () -> Unit, an instance can be passed anywhere a plain no-argument
 * callback is expected.
 */
internal class ProfileEmailSaveAction(
  private val apiClient: CabinetApiClient?,
  private val scope: CoroutineScope,
  private val emailInput: androidx.compose.runtime.MutableState<String>,
  private val message: androidx.compose.runtime.MutableState<String?>,
  private val messageIsSuccess: androidx.compose.runtime.MutableState<Boolean>,
  private val isEmailBusy: androidx.compose.runtime.MutableState<Boolean>,
  private val baseUrl: String,
  private val onAuthRequired: () -> Unit,
  private val isEmailEditing: androidx.compose.runtime.MutableState<Boolean>,
  private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
  private val onRefreshSession: suspend () -> Boolean,
  private val currentDeviceId: String,
  private val summary: androidx.compose.runtime.MutableState<su.synorix.els.lk.data.DashboardSummary?>,
  private val sessions: androidx.compose.runtime.MutableState<su.synorix.els.lk.data.ProfileSessionsResult?>
) : () -> Unit {
        override fun invoke() {
          // With no client the action returns at once and leaves every state untouched.
          val client = apiClient ?: return
          // A failed check sets an error message and never starts a request.
          if (!isValidProfileEmail(emailInput.value)) {
            message.value = "Введите корректный e-mail."
            messageIsSuccess.value = false
            return
          }
          // The busy flag is set before launch, so it shows as soon as the tap is handled. The old
          // message is cleared so a stale result is not shown while the request runs.
          isEmailBusy.value = true
          message.value = null
          scope.launch {
            // emailInput is read inside the coroutine, so it holds whatever the field contains
            // when the request starts.
            when (val result = client.updateProfileEmail(baseUrl, emailInput.value)) {
              is ApiResult.Success -> {
                // If the server returns a blank message, the local success text is shown instead.
                message.value = result.value.message.ifBlank { "E-mail обновлён." }
                messageIsSuccess.value = true
                isEmailEditing.value = false
                loadProfile(
                  apiClient = apiClient,
                  scope = scope,
                  isLoading = isLoading,
                  message = message,
                  onRefreshSession = onRefreshSession,
                  onAuthRequired = onAuthRequired,
                  baseUrl = baseUrl,
                  currentDeviceId = currentDeviceId,
                  summary = summary,
                  sessions = sessions,
                  messageIsSuccess = messageIsSuccess,
                  isReloadingAfterAction = false
                )
              }
              is ApiResult.Failure -> {
                // On 401 the message stays null, because the cleared value is never replaced.
                if (result.statusCode == 401) {
                  onAuthRequired()
                } else {
                  message.value = result.message
                  messageIsSuccess.value = false
                }
              }
            }
            // This runs after either branch, so the busy flag resets on success and on failure.
            isEmailBusy.value = false
          }
        }
      }
