/*
 * Shows the profile: contract details, editable phone and e-mail, password change, and the active
 * sessions with close and logout actions. ProfileScreen keeps every state holder and passes them,
 * with the client and callbacks, to ProfileScreenLazyColumnContent for the list. loadProfile
 * fetches the summary and then the sessions, and writes both into the shared holders. The loader,
 * the error view and the pull-to-refresh indicator all read those holders. The card composables
 * below take plain values and callbacks and keep no state.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.DashboardContract
import su.synorix.els.lk.data.DashboardSummary
import su.synorix.els.lk.data.ProfileSession
import su.synorix.els.lk.data.ProfileSessionsResult

@Composable
fun ProfileScreen(
    client: CabinetApiClient?,
    baseUrl: String,
    user: CabinetUser,
    currentDeviceId: String,
    isSubmitting: Boolean,
    onLogout: () -> Unit,
    onRefreshSession: suspend () -> Boolean = { false },
    onAuthRequired: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Without a client the screen starts on sample data and never loads.
    val summary = remember { mutableStateOf<DashboardSummary?>(if (client == null) sampleDashboardSummary(user) else null) }
    val sessions = remember { mutableStateOf<ProfileSessionsResult?>(if (client == null) sampleProfileSessions(currentDeviceId) else null) }
    // This is true only with a client, so the first frame shows the loader instead of the error
    // view.
    val isLoading = remember { mutableStateOf(client != null) }
    val message = remember { mutableStateOf<String?>(null) }
    val messageIsSuccess = remember { mutableStateOf(false) }
    // These holders use remember, not rememberSaveable, so typed contacts and passwords do not
    // survive recreation of the activity.
    val phoneInput = remember { ProfileScreenPhoneInputState() }
    val emailInput = remember { ProfileScreenEmailInputState() }
    val isPhoneEditing = remember { ProfileScreenIsPhoneEditingState() }
    val isEmailEditing = remember { ProfileScreenIsEmailEditingState() }
    val isPhoneBusy = remember { mutableStateOf(false) }
    val isEmailBusy = remember { mutableStateOf(false) }
    val currentPassword = remember { ProfileScreenCurrentPasswordState() }
    val newPassword = remember { ProfileScreenNewPasswordState() }
    val confirmPassword = remember { ProfileScreenConfirmPasswordState() }
    val isPasswordBusy = remember { mutableStateOf(false) }
    val isClosingSessions = remember { mutableStateOf(false) }
    // Holds the id of the session being closed; while it is non-null, every close button in the
    // sessions card is disabled.
    val closingSessionId = remember { mutableStateOf<String?>(null) }
    // Built from the same arguments loadProfile takes. It is invoked as a function below by the
    // first-load effect, the error view's retry and pull-to-refresh.
    val reload = ReloadProfileAction(client, scope, isLoading, message, onRefreshSession, onAuthRequired, baseUrl, currentDeviceId, summary, sessions, messageIsSuccess)

    // user.id and currentDeviceId are keys too, so a different user or device reloads both the
    // summary and the sessions.
    LaunchedEffect(client, baseUrl, currentDeviceId, user.id) { reload() }

    val currentSummary = summary.value
    // Each loaded contract refills the inputs, so an edit opens on the saved phone and e-mail.
    LaunchedEffect(currentSummary) {
        phoneInput.value = currentSummary?.contract?.phones?.firstOrNull()?.value.orEmpty()
        emailInput.value = currentSummary?.contract?.email.orEmpty()
    }
    // The checks run in this order so that the loader appears only before the first summary. Once
    // a summary exists, a reload keeps the list and shows the pull-to-refresh indicator instead.
    if (currentSummary == null && isLoading.value) {
        DashboardLoadingScreen("Загружаем профиль")
        return
    }
    // This is reached when loading ended with no summary. It shows the stored message, or the
    // default text when none was set, as after a 401, and uses reload as the retry.
    if (currentSummary == null) {
        DashboardErrorScreen(message.value ?: "Не удалось загрузить профиль.", reload)
        return
    }

    // isLoading drives the indicator, so a reload after an action, which never sets the flag,
    // updates the data without showing it.
    PullToRefreshBox(isRefreshing = isLoading.value, onRefresh = reload) {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = ProfileScreenLazyColumnContent(
                isLoading, message, client, scope, onRefreshSession, onAuthRequired, baseUrl, currentDeviceId, summary, sessions,
                messageIsSuccess, currentSummary, phoneInput, emailInput, isPhoneEditing, isEmailEditing, isPhoneBusy, isEmailBusy,
                currentPassword, newPassword, confirmPassword, isPasswordBusy, isSubmitting, onLogout, isClosingSessions, closingSessionId,
            ),
        )
    }
}

/**
 * Loads the contract summary and the sessions. A reload that follows an action leaves the loading
 * flag alone. A success message from that action stays; an earlier error is cleared once both loads
 * succeed.
 */
internal fun loadProfile(
    apiClient: CabinetApiClient?,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    message: MutableState<String?>,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    baseUrl: String,
    currentDeviceId: String?,
    summary: MutableState<DashboardSummary?>,
    sessions: MutableState<ProfileSessionsResult?>,
    messageIsSuccess: MutableState<Boolean>,
    isReloadingAfterAction: Boolean = false,
) {
    // A null client returns before isLoading is touched, which matches the sample mode set up in
    // ProfileScreen.
    val client = apiClient ?: return
    if (!isReloadingAfterAction) isLoading.value = true
    scope.launch {
        var summaryResult = client.dashboardSummary(baseUrl)
        // One retry after a refreshed session; the sessions request then runs on that session.
        if (summaryResult is ApiResult.Failure && summaryResult.statusCode == 401 && onRefreshSession()) {
            summaryResult = client.dashboardSummary(baseUrl)
        }
        // The sessions request always runs, even when the summary failed; a null device id is sent
        // as an empty string.
        val sessionsResult = client.profileSessions(baseUrl, currentDeviceId.orEmpty())
        // Cleared before the results are examined, so the loader stops on every outcome, including
        // the 401 path that returns early.
        isLoading.value = false
        // A summary failure takes precedence. If the summary fails with 500 and the sessions with
        // 401, the 500 message is shown and onAuthRequired is not called. A 401 on the sessions
        // alone still calls it.
        val failure = summaryResult as? ApiResult.Failure ?: sessionsResult as? ApiResult.Failure
        // A 401 stores neither result, not even one that succeeded.
        if (failure?.statusCode == 401) {
            onAuthRequired()
            return@launch
        }
        // Each result is stored on its own, so a sessions failure still updates the summary, and
        // the reverse.
        if (summaryResult is ApiResult.Success) summary.value = summaryResult.value
        if (sessionsResult is ApiResult.Success) sessions.value = sessionsResult.value
        if (failure != null) {
            message.value = failure.message
            messageIsSuccess.value = false
        } else if (!messageIsSuccess.value) {
            message.value = null
        }
    }
}

@Composable
internal fun ProfileHeaderCard(contract: DashboardContract) {
    // A blank display name falls back to the login, and a blank actual address falls back to the
    // legal address.
    DashboardSectionCard("Профиль", contract.displayName.ifBlank { contract.login }) {
        DashboardInfoRow("Договор", contract.contractNumber)
        DashboardInfoRow("Логин", contract.login)
        DashboardInfoRow("Адрес", contract.actualAddress.ifBlank { contract.legalAddress })
    }
}

/**
 * Each contact shows its saved value until its button opens the field; the same button then saves.
 */
@Composable
internal fun ProfileContactsInlineCard(
    contract: DashboardContract,
    phoneInput: String,
    emailInput: String,
    isPhoneBusy: Boolean,
    isEmailBusy: Boolean,
    isPhoneEditing: Boolean,
    isEmailEditing: Boolean,
    onPhoneInputChange: (String) -> Unit,
    onEmailInputChange: (String) -> Unit,
    onStartPhoneEdit: () -> Unit,
    onStartEmailEdit: () -> Unit,
    onSavePhone: () -> Unit,
    onSaveEmail: () -> Unit,
) {
    DashboardSectionCard("Контакты", "Телефон и e-mail") {
        if (isPhoneEditing) {
            OutlinedTextField(
                value = phoneInput,
                onValueChange = ProfileContactsInlineCardPhoneChange(onPhoneInputChange),
                modifier = Modifier.fillMaxWidth(),
                enabled = !isPhoneBusy,
                label = { Text("Телефон") },
                leadingIcon = { Text("+7") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                colors = dashboardTextFieldColors(),
            )
        } else {
            // The read-only row lists every phone through phonesText, while the edit field is
            // seeded with the first phone only.
            DashboardInfoRow("Телефон", phonesText(contract.phones))
        }
        // Busy disables only the phone button and field; the e-mail controls below stay usable,
        // since they have their own flags.
        Button(
            onClick = if (isPhoneEditing) onSavePhone else onStartPhoneEdit,
            enabled = !isPhoneBusy,
            shape = RoundedCornerShape(8.dp),
            colors = profileButtonColors(),
        ) {
            with(ProfilePhoneButtonLabel(isPhoneBusy)) { invoke() }
        }
        if (isEmailEditing) {
            OutlinedTextField(
                value = emailInput,
                onValueChange = onEmailInputChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isEmailBusy,
                label = { Text("E-mail") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                colors = dashboardTextFieldColors(),
            )
        } else {
            DashboardInfoRow("E-mail", contract.email)
        }
        Button(
            onClick = if (isEmailEditing) onSaveEmail else onStartEmailEdit,
            enabled = !isEmailBusy,
            shape = RoundedCornerShape(8.dp),
            colors = profileButtonColors(),
        ) {
            with(ProfileEmailButtonLabel(isEmailBusy)) { invoke() }
        }
    }
}

@Composable
internal fun ProfilePasswordCard(
    currentPassword: String,
    newPassword: String,
    confirmPassword: String,
    isPasswordBusy: Boolean,
    onCurrentPasswordChange: (String) -> Unit,
    onNewPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    DashboardSectionCard("Безопасность", "Смена пароля") {
        // All three fields share one setup and are masked by PasswordVisualTransformation. The
        // card itself never compares the new and repeated passwords.
        listOf(
            Triple("Пароль", currentPassword, onCurrentPasswordChange),
            Triple("Новый пароль", newPassword, onNewPasswordChange),
            Triple("Повторите пароль", confirmPassword, onConfirmPasswordChange),
        ).forEach { (label, value, onChange) ->
            OutlinedTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isPasswordBusy,
                label = { Text(label) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                colors = dashboardTextFieldColors(),
            )
        }
        // Only the busy flag disables submit, so empty fields can still be sent to onSubmit.
        Button(onClick = onSubmit, enabled = !isPasswordBusy, shape = RoundedCornerShape(8.dp), colors = profileButtonColors()) {
            with(ProfilePasswordButtonLabel(isPasswordBusy)) { invoke() }
        }
    }
}

/**
 * Web and mobile sessions in one list; the current one has no close button. While one row closes,
 * the other rows wait.
 */
@Composable
internal fun ProfileSessionsManageCard(
    sessions: ProfileSessionsResult?,
    isClosingSessions: Boolean,
    closingSessionId: String?,
    isSubmitting: Boolean,
    onRefreshSessions: () -> Unit,
    onLogout: () -> Unit,
    onCloseOtherSessions: () -> Unit,
    onCloseSession: (ProfileSession) -> Unit,
) {
    DashboardSectionCard("Безопасность", "Проверьте активные сеансы") {
        // Without a sessions result the list becomes a single retry button, while the close-others
        // and logout buttons below still show.
        if (sessions == null) {
            TextButton(onClick = onRefreshSessions) { Text("Повторить", color = pinGreen, fontWeight = FontWeight.Bold) }
        } else {
            (sessions.webSessions + sessions.mobileSessions).forEach { session ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(session.title.ifBlank { session.device }, color = pinInk, fontWeight = FontWeight.SemiBold)
                        // Blank parts are dropped before joining: device "Pixel", an empty ip and
                        // a last-seen text give "Pixel · " followed by that text, with no stray
                        // separator.
                        Text(
                            listOf(session.device, session.ip, formatDateTime(session.lastSeenAt)).filter { it.isNotBlank() }.joinToString(" · "),
                            color = pinMutedInk,
                            style = MaterialTheme.typography.caption,
                        )
                    }
                    // The current session gets a label instead of a button, so it cannot be closed
                    // from its own row.
                    if (session.current) {
                        Text("Этот сеанс", color = pinGreen, style = MaterialTheme.typography.caption)
                    } else {
                        // A close in progress disables every row's button, and only the row whose
                        // id matches shows the progress text.
                        TextButton(onClick = { onCloseSession(session) }, enabled = closingSessionId == null) {
                            Text(if (closingSessionId == session.id) "Закрываем..." else "Закрыть", color = dashboardDanger)
                        }
                    }
                }
            }
        }
        // Closing the other sessions is gated by its own isClosingSessions flag, which is separate
        // from closingSessionId used for single rows.
        Button(
            onClick = onCloseOtherSessions,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isClosingSessions,
            shape = RoundedCornerShape(8.dp),
            colors = profileButtonColors(),
        ) {
            with(ProfileSessionsManageCardLabel(isClosingSessions)) { Label() }
        }
        // Logout locks only on isSubmitting, which the caller passes in.
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), enabled = !isSubmitting, shape = RoundedCornerShape(8.dp)) {
            Text("Выйти", color = dashboardDanger, fontWeight = FontWeight.Bold)
        }
    }
}
