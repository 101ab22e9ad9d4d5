/*
 * Saves a new profile phone number when invoked. It validates and formats the Compose input, sends
 * it through the cabinet API client in the given scope, and reflects the outcome in the shared
 * Compose states. The phone busy flag stays set for the whole request. Success closes the phone
 * editor and calls loadProfile with the same states so the summary and sessions reload. A 401
 * response is passed to onAuthRequired, and any other failure is shown as an error message.
 */
package su.synorix.els.lk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient

/**
 * As an implementation of () -> Unit, an instance can serve directly as a click callback.
 */
internal class ProfilePhoneSaveAction(
  private val apiClient: CabinetApiClient?,
  private val scope: CoroutineScope,
  private val phoneInput: androidx.compose.runtime.MutableState<String>,
  private val message: androidx.compose.runtime.MutableState<String?>,
  private val messageIsSuccess: androidx.compose.runtime.MutableState<Boolean>,
  private val isPhoneBusy: androidx.compose.runtime.MutableState<Boolean>,
  private val baseUrl: String,
  private val onAuthRequired: () -> Unit,
  private val isPhoneEditing: androidx.compose.runtime.MutableState<Boolean>,
  private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
  private val onRefreshSession: suspend () -> Boolean,
  private val currentDeviceId: String,
  private val summary: androidx.compose.runtime.MutableState<su.synorix.els.lk.data.DashboardSummary?>,
  private val sessions: androidx.compose.runtime.MutableState<su.synorix.els.lk.data.ProfileSessionsResult?>
) : () -> Unit {
        override fun invoke() {
          // With no client the action does nothing, and no message or flag is changed.
          val client = apiClient ?: return
          // Invalid input gets an error message saying ten digits are needed after +7, and no
          // request is made.
          if (!isValidProfilePhone(phoneInput.value)) {
            message.value = "Введите 10 цифр номера после +7."
            messageIsSuccess.value = false
            return
          }
          // The number is formatted once, before launch. Edits made to phoneInput during the
          // request therefore do not change what is sent.
          val formattedPhone = formatProfilePhoneForApi(phoneInput.value)
          // The busy flag is raised and the earlier message cleared before the coroutine starts,
          // so the old result is not visible while the request runs.
          isPhoneBusy.value = true
          message.value = null
          scope.launch {
            when (val result = client.updateProfilePhone(baseUrl, formattedPhone)) {
              is ApiResult.Success -> {
                // If the server message is blank, the local success text is used instead.
                message.value = result.value.message.ifBlank { "Телефон обновлён." }
                messageIsSuccess.value = true
                isPhoneEditing.value = false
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
                // An unauthorized response leaves the message null and only calls onAuthRequired.
                if (result.statusCode == 401) {
                  onAuthRequired()
                } else {
                  message.value = result.message
                  messageIsSuccess.value = false
                }
              }
            }
            // This is reached after either branch, so the busy flag is cleared whatever the
            // result.
            isPhoneBusy.value = false
          }
        }
      }
