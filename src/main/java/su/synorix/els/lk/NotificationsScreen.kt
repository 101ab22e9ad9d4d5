/*
 * Shows the cabinet's notification center: status and category filters, a paged list of
 * notification cards, and read, archive, open and mark-all-read actions. The filter names live in
 * saveable state and are keys of a LaunchedEffect, which calls loadNotifications to fill
 * centerState with page 1. Every action calls the API, retries once after a session refresh on
 * HTTP 401, and on success reports the server's unread count and reloads page 1 with the same
 * filters. The function-object classes capture the four MutableStates the screen owns (list,
 * loading flag, banner text, banner kind) along with the client, scope and filters. When client is
 * null, the screen shows sample data and each network helper returns at once.
 */
package su.synorix.els.lk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetNotification
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.NotificationCenter
import su.synorix.els.lk.ui.theme.ztMutedText

/**
 * Entry point of the notifications screen. onUnreadCountChanged receives the server's unread count
 * after every successful load or action, or the sample count when there is no client.
 * onAuthRequired is called only when a request still gets 401 after onRefreshSession, or when that
 * refresh returns false.
 */
@Composable
fun NotificationsScreen(
    client: CabinetApiClient?,
    baseUrl: String,
    user: CabinetUser,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    onUnreadCountChanged: (Int) -> Unit,
    onOpenSection: (CabinetSection) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Filters are stored as enum names so rememberSaveable can keep them across recreation. Status
    // starts at Unread, so the first load asks only for unread items.
    val statusNameState = rememberSaveable { mutableStateOf(NotificationStatusFilter.Unread.name) }
    // The category starts as "All" via CategoryNameStateFactory.
    val categoryNameState = rememberSaveable(init = CategoryNameStateFactory)
    val statusFilterName by statusNameState
    val categoryFilterName by categoryNameState
    // The names are turned back into enum values on each composition. These values are what the
    // effect and all action objects capture.
    val statusFilter = NotificationStatusFilter.fromName(statusFilterName)
    val categoryFilter = NotificationCategoryFilter.fromName(categoryFilterName)

    // These states use remember, not rememberSaveable, so the list and banner are lost on
    // recreation and fetched again by the effect. Without a client the unfiltered sample list
    // fills the first frame. With a client the list stays null until the first load succeeds,
    // which shows the spinner below.
    val centerState = remember { mutableStateOf(if (client == null) sampleNotifications(user) else null) }
    var center by centerState
    val isLoadingState = remember { mutableStateOf(false) }
    val isLoading by isLoadingState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    val messageIsSuccessState = remember { mutableStateOf(false) }
    val messageIsSuccess by messageIsSuccessState

    // Changing any key restarts the effect, so picking a filter reloads page 1. loadNotifications
    // only launches into the composition scope, so the effect's own coroutine finishes at once,
    // and a restart does not cancel a request that is already running.
    LaunchedEffect(client, baseUrl, statusFilterName, categoryFilterName) {
        if (client != null) {
            loadNotifications(client, scope, centerState, isLoadingState, messageState, baseUrl, statusFilter, categoryFilter, onRefreshSession, onAuthRequired, onUnreadCountChanged, messageIsSuccessState, reset = true)
        } else {
            // In sample mode the filters are applied to local data, and the count reported is the
            // sample's unread count, or 0 if it is null.
            center = sampleNotifications(user, statusFilter, categoryFilter)
            onUnreadCountChanged(center?.unreadCount ?: 0)
        }
    }

    // A local val lets the null checks below smart-cast it to non-null.
    val currentCenter = center

    // The refresh indicator follows isLoading, so it also shows during load-more and during the
    // reload that follows an action. Pulling to refresh loads page 1 again, which replaces any
    // extra pages already loaded.
    PullToRefreshBox(
        isRefreshing = isLoading,
        onRefresh = { loadNotifications(client, scope, centerState, isLoadingState, messageState, baseUrl, statusFilter, categoryFilter, onRefreshSession, onAuthRequired, onUnreadCountChanged, messageIsSuccessState, reset = true) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            DashboardSectionCard(
                kicker = "Сообщения",
                title = "Центр уведомлений",
            ) {
                // A new DashboardSectionContent is built on each composition from the current
                // values, then invoked at once with the card's ColumnScope.
                DashboardSectionContent(currentCenter, statusFilter, statusNameState, categoryFilter, categoryNameState, client, scope, baseUrl, onRefreshSession, onAuthRequired, onUnreadCountChanged, messageState, messageIsSuccessState, centerState, isLoadingState)(this)
            }

            // The spinner appears only before the first page arrives. Later loads keep the old
            // list on screen and show progress through the refresh indicator and the disabled
            // buttons.
            if (isLoading && currentCenter == null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = pinGreen)
                }
            }

            // The banner shows either an API error or the mark-all success text. messageIsSuccess
            // picks the style, and blank text is not shown.
            message?.takeIf { it.isNotBlank() }?.let { text ->
                PaymentMessage(message = text, isSuccess = messageIsSuccess)
            }

            if (currentCenter != null) {
                if (currentCenter.items.isEmpty()) {
                    EmptyNotificationsCard()
                } else {
                    // Each card gets action objects bound to that notification and to the current
                    // filters. A filter change recomposes the screen and builds new ones.
                    currentCenter.items.forEach { notification ->
                        NotificationCard(
                            notification = notification,
                            onRead = MarkReadAction(notification, client, scope, baseUrl, onRefreshSession, onAuthRequired, onUnreadCountChanged, centerState, isLoadingState, messageState, statusFilter, categoryFilter, messageIsSuccessState),
                            onArchive = ArchiveAction(notification, client, scope, baseUrl, onRefreshSession, onAuthRequired, onUnreadCountChanged, centerState, isLoadingState, messageState, statusFilter, categoryFilter, messageIsSuccessState),
                            onAction = OpenSectionAction(notification, onOpenSection, client, scope, baseUrl, onRefreshSession, onAuthRequired, onUnreadCountChanged, centerState, isLoadingState, messageState, statusFilter, categoryFilter, messageIsSuccessState),
                        )
                    }
                    // Load more requests the next page with reset = false. It is disabled while
                    // isLoading is true, and loadNotifications sets that flag before it launches
                    // the request.
                    if (currentCenter.pagination.hasMore) {
                        Button(
                            onClick = LoadNotificationsAction(client, scope, centerState, isLoadingState, messageState, baseUrl, statusFilter, categoryFilter, onRefreshSession, onAuthRequired, onUnreadCountChanged, messageIsSuccessState),
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading,
                            shape = RoundedCornerShape(8.dp),
                            elevation = ButtonDefaults.elevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
                            colors = profileButtonColors(),
                        ) {
                            // The label gets the loading state object itself rather than its
                            // current value.
                            loadMoreLabel(isLoadingState)
                        }
                    }
                }
            }
        }
    }
}

// Loads one page of 30 with the given filters. reset = true starts again from page 1 and
// replaces the list; reset = false appends the next page. keepMessage = true leaves a banner
// set by the caller in place.
private fun loadNotifications(
    apiClient: CabinetApiClient?,
    scope: CoroutineScope,
    centerState: MutableState<NotificationCenter?>,
    isLoadingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    baseUrl: String,
    status: NotificationStatusFilter,
    category: NotificationCategoryFilter,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    onUnreadCountChanged: (Int) -> Unit,
    messageIsSuccessState: MutableState<Boolean>,
    reset: Boolean = true,
    keepMessage: Boolean = false,
) {
    // These delegates write through to the caller's MutableStates, so each assignment here updates
    // the screen directly.
    var center by centerState
    var isLoading by isLoadingState
    var message by messageState
    var messageIsSuccess by messageIsSuccessState
    // Without a client nothing happens, and isLoading and the banner are left as they are.
    if (apiClient == null) return
    val localClient = apiClient
    // Example: after page 2 is loaded, reset = false asks for page 3. If there is no list yet, the
    // page number falls back to 1, so the request is for page 2.
    val nextPage = if (reset) 1 else (center?.pagination?.page ?: 1) + 1
    // This snapshot is taken before launching. Appending uses this list, not whatever center holds
    // when the response comes back.
    val currentCenter = center
    // The flag is set synchronously, so the buttons disable on the next frame, before the request
    // has even started.
    isLoading = true
    if (!keepMessage) message = null
    // Everything inside this block runs in the coroutine that launchLatest starts on scope, passed
    // centerState. The state changes above are already applied by then.
    scope.launchLatest(centerState) {
        var result = localClient.notifications(
            baseUrl = baseUrl,
            statusFilter = status.apiValue,
            category = category.apiValue,
            page = nextPage,
            limit = 30,
        )
        // On 401 refresh the session once and repeat the request.
        if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
            result = localClient.notifications(
                baseUrl = baseUrl,
                statusFilter = status.apiValue,
                category = category.apiValue,
                page = nextPage,
                limit = 30,
            )
        }
        // This is reached when the session refresh returned false or the repeated call got 401
        // again. Loading is cleared here because this path skips the final reset, and no banner is
        // set.
        if (result is ApiResult.Failure && result.statusCode == 401) {
            isLoading = false
            onAuthRequired()
            return@launchLatest
        }
        when (result) {
            is ApiResult.Success -> {
                // A reset, or having no earlier list, replaces the list. Otherwise items are
                // appended, while pagination and unreadCount come from the new response. Example:
                // 30 items plus a page 2 of 12 gives 42 items. The page number and hasMore then
                // come from page 2, so the next load-more asks for page 3.
                center = if (reset || currentCenter == null) {
                    result.value
                } else {
                    result.value.copy(items = currentCenter.items + result.value.items)
                }
                // The server's unread count is reported on every successful page, including
                // appended ones.
                onUnreadCountChanged(result.value.unreadCount)
                // Clearing the banner again drops any message set while the request ran, for
                // example an error from an action started meanwhile.
                if (!keepMessage) message = null
            }
            is ApiResult.Failure -> {
                // On failure the previous list stays on screen, with the server's message shown as
                // an error.
                message = result.message
                messageIsSuccess = false
            }
        }
        // Reached after success and after any failure other than 401.
        isLoading = false
    }
}

/**
 * Marks one notification read, then reloads page 1 with the same filters and keepMessage = true.
 * isLoading is not raised during the mark call itself, only once the reload starts. Any extra
 * pages already loaded are replaced by page 1.
 */
private fun markRead(
    apiClient: CabinetApiClient?,
    scope: CoroutineScope,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    onUnreadCountChanged: (Int) -> Unit,
    centerState: MutableState<NotificationCenter?>,
    isLoadingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    status: NotificationStatusFilter,
    category: NotificationCategoryFilter,
    messageIsSuccessState: MutableState<Boolean>,
    notification: CabinetNotification,
) {
    var message by messageState
    var messageIsSuccess by messageIsSuccessState
    // Without a client the click does nothing.
    if (apiClient == null) return
    val localClient = apiClient
    scope.launch {
        // A successful result carries the updated unread count, which is used below before the
        // reload.
        var result = localClient.markNotificationRead(baseUrl, notification.id)
        if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
            result = localClient.markNotificationRead(baseUrl, notification.id)
        }
        // On an auth failure the user is handed to onAuthRequired, with no banner and no reload.
        if (result is ApiResult.Failure && result.statusCode == 401) {
            onAuthRequired()
            return@launch
        }
        when (result) {
            is ApiResult.Success -> {
                onUnreadCountChanged(result.value.unreadCount)
                // loadNotifications only launches a new coroutine on the same scope, so this
                // coroutine ends right after the call.
                loadNotifications(apiClient, scope, centerState, isLoadingState, messageState, baseUrl, status, category, onRefreshSession, onAuthRequired, onUnreadCountChanged, messageIsSuccessState, reset = true, keepMessage = true)
            }
            is ApiResult.Failure -> {
                // On failure the list is not reloaded, so the card still shows as unread.
                message = result.message
                messageIsSuccess = false
            }
        }
    }
}

/**
 * Marks every notification read with a single call that takes no id. The session handling is the
 * same as markRead, and the refreshed list keeps a success banner.
 */
private fun markAllRead(
    apiClient: CabinetApiClient?,
    scope: CoroutineScope,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    onUnreadCountChanged: (Int) -> Unit,
    messageState: MutableState<String?>,
    messageIsSuccessState: MutableState<Boolean>,
    centerState: MutableState<NotificationCenter?>,
    isLoadingState: MutableState<Boolean>,
    status: NotificationStatusFilter,
    category: NotificationCategoryFilter,
) {
    var message by messageState
    var messageIsSuccess by messageIsSuccessState
    // Without a client the call does nothing. The button that triggers this is also hidden then,
    // because canReadAll is false.
    if (apiClient == null) return
    val localClient = apiClient
    scope.launch {
        var result = localClient.markAllNotificationsRead(baseUrl)
        if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
            result = localClient.markAllNotificationsRead(baseUrl)
        }
        if (result is ApiResult.Failure && result.statusCode == 401) {
            onAuthRequired()
            return@launch
        }
        when (result) {
            is ApiResult.Success -> {
                onUnreadCountChanged(result.value.unreadCount)
                // The success banner is set before the reload. keepMessage = true stops
                // loadNotifications from clearing it, both at start and on success. A failed
                // reload replaces it with the error text.
                message = "Уведомления отмечены прочитанными."
                messageIsSuccess = true
                loadNotifications(apiClient, scope, centerState, isLoadingState, messageState, baseUrl, status, category, onRefreshSession, onAuthRequired, onUnreadCountChanged, messageIsSuccessState, reset = true, keepMessage = true)
            }
            is ApiResult.Failure -> {
                // On failure the banner shows the server's message and the list is left unchanged.
                message = result.message
                messageIsSuccess = false
            }
        }
    }
}

/**
 * Archives one notification, then reloads page 1 with the same filters and keepMessage = true. It
 * uses the same 401 retry and auth handling as markRead.
 */
private fun archive(
    apiClient: CabinetApiClient?,
    scope: CoroutineScope,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    onUnreadCountChanged: (Int) -> Unit,
    centerState: MutableState<NotificationCenter?>,
    isLoadingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    status: NotificationStatusFilter,
    category: NotificationCategoryFilter,
    messageIsSuccessState: MutableState<Boolean>,
    notification: CabinetNotification,
) {
    var message by messageState
    var messageIsSuccess by messageIsSuccessState
    // Without a client the click does nothing.
    if (apiClient == null) return
    val localClient = apiClient
    scope.launch {
        var result = localClient.archiveNotification(baseUrl, notification.id)
        if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
            result = localClient.archiveNotification(baseUrl, notification.id)
        }
        // If the session cannot be refreshed, the user is handed to onAuthRequired with no banner.
        if (result is ApiResult.Failure && result.statusCode == 401) {
            onAuthRequired()
            return@launch
        }
        when (result) {
            is ApiResult.Success -> {
                onUnreadCountChanged(result.value.unreadCount)
                // The reload uses the current filters, so whether the archived item stays visible
                // depends on how the server applies those filters.
                loadNotifications(apiClient, scope, centerState, isLoadingState, messageState, baseUrl, status, category, onRefreshSession, onAuthRequired, onUnreadCountChanged, messageIsSuccessState, reset = true, keepMessage = true)
            }
            is ApiResult.Failure -> {
                // On failure the card stays in the list and the server's message is shown as an
                // error.
                message = result.message
                messageIsSuccess = false
            }
        }
    }
}

// Navigates first. Only unread notifications are marked read, and without a client that call
// does nothing. Leaving the screen cancels its scope, so the mark-read runs outside that scope's
// job and still completes.
private fun openAction(
    onOpenSection: (CabinetSection) -> Unit,
    apiClient: CabinetApiClient?,
    scope: CoroutineScope,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    onUnreadCountChanged: (Int) -> Unit,
    centerState: MutableState<NotificationCenter?>,
    isLoadingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    status: NotificationStatusFilter,
    category: NotificationCategoryFilter,
    messageIsSuccessState: MutableState<Boolean>,
    notification: CabinetNotification,
) {
    // Navigation happens at once, whatever the network outcome. The target section comes from the
    // action type.
    onOpenSection(sectionForNotificationAction(notification.action.type))
    // An already-read notification causes no request and no reload.
    if (!notification.read) {
        markRead(apiClient, scope + NonCancellable, baseUrl, onRefreshSession, onAuthRequired, onUnreadCountChanged, centerState, isLoadingState, messageState, status, category, messageIsSuccessState, notification)
    }
}

/**
 * A function object that loads the next page. It uses reset = false and the default keepMessage =
 * false, so any banner is cleared when loading starts. The filters and states are fixed when the
 * object is built during composition.
 */
private class LoadNotificationsAction(
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val centerState: androidx.compose.runtime.MutableState<NotificationCenter?>,
    private val isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val messageState: androidx.compose.runtime.MutableState<String?>,
    private val baseUrl: String,
    private val status: NotificationStatusFilter,
    private val category: NotificationCategoryFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val onUnreadCountChanged: (Int) -> Unit,
    private val messageIsSuccessState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = loadNotifications(
        apiClient = apiClient,
        scope = scope,
        centerState = centerState,
        isLoadingState = isLoadingState,
        messageState = messageState,
        baseUrl = baseUrl,
        status = status,
        category = category,
        onRefreshSession = onRefreshSession,
        onAuthRequired = onAuthRequired,
        onUnreadCountChanged = onUnreadCountChanged,
        messageIsSuccessState = messageIsSuccessState,
        reset = false
    )
}

/**
 * Binds markRead to one notification and to the filters that were current when the card was
 * composed.
 */
private class MarkReadAction(
    private val notification: CabinetNotification,
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val onUnreadCountChanged: (Int) -> Unit,
    private val centerState: androidx.compose.runtime.MutableState<NotificationCenter?>,
    private val isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val messageState: androidx.compose.runtime.MutableState<String?>,
    private val status: NotificationStatusFilter,
    private val category: NotificationCategoryFilter,
    private val messageIsSuccessState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = markRead(
        apiClient = apiClient,
        scope = scope,
        baseUrl = baseUrl,
        onRefreshSession = onRefreshSession,
        onAuthRequired = onAuthRequired,
        onUnreadCountChanged = onUnreadCountChanged,
        centerState = centerState,
        isLoadingState = isLoadingState,
        messageState = messageState,
        status = status,
        category = category,
        messageIsSuccessState = messageIsSuccessState,
        notification = notification
    )
}

/**
 * Binds archive to one notification and to the filters that were current when the card was
 * composed.
 */
private class ArchiveAction(
    private val notification: CabinetNotification,
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val onUnreadCountChanged: (Int) -> Unit,
    private val centerState: androidx.compose.runtime.MutableState<NotificationCenter?>,
    private val isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val messageState: androidx.compose.runtime.MutableState<String?>,
    private val status: NotificationStatusFilter,
    private val category: NotificationCategoryFilter,
    private val messageIsSuccessState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = archive(
        apiClient = apiClient,
        scope = scope,
        baseUrl = baseUrl,
        onRefreshSession = onRefreshSession,
        onAuthRequired = onAuthRequired,
        onUnreadCountChanged = onUnreadCountChanged,
        centerState = centerState,
        isLoadingState = isLoadingState,
        messageState = messageState,
        status = status,
        category = category,
        messageIsSuccessState = messageIsSuccessState,
        notification = notification
    )
}

/**
 * Binds openAction to one notification. Its scope is extended with NonCancellable only inside
 * openAction, not here.
 */
private class OpenSectionAction(
    private val notification: CabinetNotification,
    private val onOpenSection: (CabinetSection) -> Unit,
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val onUnreadCountChanged: (Int) -> Unit,
    private val centerState: androidx.compose.runtime.MutableState<NotificationCenter?>,
    private val isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val messageState: androidx.compose.runtime.MutableState<String?>,
    private val status: NotificationStatusFilter,
    private val category: NotificationCategoryFilter,
    private val messageIsSuccessState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = openAction(
        onOpenSection = onOpenSection,
        apiClient = apiClient,
        scope = scope,
        baseUrl = baseUrl,
        onRefreshSession = onRefreshSession,
        onAuthRequired = onAuthRequired,
        onUnreadCountChanged = onUnreadCountChanged,
        centerState = centerState,
        isLoadingState = isLoadingState,
        messageState = messageState,
        status = status,
        category = category,
        messageIsSuccessState = messageIsSuccessState,
        notification = notification
    )
}

/**
 * Carries the screen's values into the card header. The filter callbacks write enum names into the
 * saveable states, which are keys of the screen's LaunchedEffect, so a change there starts a
 * page-1 reload.
 */
private class DashboardSectionContent(
    private val currentCenter: NotificationCenter?,
    private val status: NotificationStatusFilter,
    private val statusNameState: MutableState<String>,
    private val category: NotificationCategoryFilter,
    private val categoryNameState: MutableState<String>,
    private val apiClient: CabinetApiClient?,
    private val scope: CoroutineScope,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val onUnreadCountChanged: (Int) -> Unit,
    private val messageState: MutableState<String?>,
    private val messageIsSuccessState: MutableState<Boolean>,
    private val centerState: MutableState<NotificationCenter?>,
    private val isLoadingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        cardScope.notificationsSectionContent(
            center = currentCenter,
            statusFilter = status,
            onStatusFilterChange = { statusNameState.value = it.name },
            categoryFilter = category,
            onCategoryFilterChange = { categoryNameState.value = it.name },
            canReadAll = apiClient != null,
            isLoading = isLoadingState.value,
            onReadAll = {
                markAllRead(
                    apiClient,
                    scope,
                    baseUrl,
                    onRefreshSession,
                    onAuthRequired,
                    onUnreadCountChanged,
                    messageState,
                    messageIsSuccessState,
                    centerState,
                    isLoadingState,
                    status,
                    category,
                )
            },
        )
    }
}

/**
 * Header content for the notifications card. The filter selectors show even before any data
 * arrives, while the counters and the read-all button need a loaded center.
 */
@Composable
fun ColumnScope.notificationsSectionContent(
    center: NotificationCenter?,
    statusFilter: NotificationStatusFilter,
    onStatusFilterChange: (NotificationStatusFilter) -> Unit,
    categoryFilter: NotificationCategoryFilter,
    onCategoryFilterChange: (NotificationCategoryFilter) -> Unit,
    canReadAll: Boolean,
    isLoading: Boolean,
    onReadAll: () -> Unit,
) {
    Text(
        text = "Здесь будут сообщения от биллинга, поддержки и системы безопасности.",
        color = pinMutedInk,
        style = MaterialTheme.typography.body2,
    )
    NotificationFilterGroup(title = "Показать", description = "Выберите состояние сообщений") {
        NotificationStatusSelector(current = statusFilter, onSelect = onStatusFilterChange)
    }
    NotificationFilterGroup(title = "Тема сообщения", description = "Сузьте список по разделу личного кабинета") {
        NotificationCategorySelector(current = categoryFilter, onSelect = onCategoryFilterChange)
    }
    // "Новые" is the server's unread count, and "Всего" is pagination.totalCount from the latest
    // response.
    center?.let { center ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DashboardSmallStat(label = "Новые", value = center.unreadCount.toString(), modifier = Modifier.weight(1f))
            DashboardSmallStat(label = "Всего", value = center.pagination.totalCount.toString(), modifier = Modifier.weight(1f))
        }
    }

    // "Mark all read" is only offered while there are unread notifications and a client
    if (canReadAll && (center?.unreadCount ?: 0) > 0) {
        // The button is disabled while any load is running, so it cannot start a mark-all while a
        // reload is in progress.
        Button(
            onClick = onReadAll,
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth(),
            elevation = ButtonDefaults.elevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
            shape = RoundedCornerShape(8.dp),
            colors = profileButtonColors(),
        ) {
            Text("Прочитать все")
        }
    }
}

/**
 * Renders the label for a card's action button. The RowScope parameter is not used, and the text
 * comes from the notification's action type.
 */
private class NotificationCardActionText(
    private val notification: CabinetNotification,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = notificationActionLabel(notification.action.type),
            color = pinGreen,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Supplies the initial category name for rememberSaveable. "All" is meant to be the name of
 * NotificationCategoryFilter.All, which is the form the selector stores via item.name.
 */
private object CategoryNameStateFactory : () -> androidx.compose.runtime.MutableState<String> {
    override fun invoke() = mutableStateOf("All")
}

/**
 * A rounded, bordered panel with a bold title and a small description above its content.
 */
@Composable
fun NotificationFilterGroup(
    title: String,
    description: String,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF7FAFC))
            .border(1.dp, Color(0xFFDDE9F1), RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = title,
                    color = pinInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = description,
                    color = pinMutedInk,
                    fontSize = 11.sp,
                    lineHeight = 13.sp,
                )
            }
        }
        content()
    }
}

/**
 * Builds one equal-width button for each NotificationStatusFilter entry, in declaration order.
 * Adding an entry adds a button and makes every button narrower.
 */
@Composable
fun NotificationStatusSelector(
    current: NotificationStatusFilter,
    onSelect: (NotificationStatusFilter) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        NotificationStatusFilter.entries.forEach { item ->
            NotificationFilterButton(
                label = item.label,
                selected = item == current,
                modifier = Modifier.weight(1f),
                selectedColor = pinGreen,
                selectedBackground = Color(0xFFEAF7E3),
                onClick = { onSelect(item) },
            )
        }
    }
}

/**
 * Category buttons sit in two fixed rows of three. A category not listed here gets no button, even
 * if the enum contains it.
 */
@Composable
fun NotificationCategorySelector(
    current: NotificationCategoryFilter,
    onSelect: (NotificationCategoryFilter) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                NotificationCategoryFilter.All,
                NotificationCategoryFilter.Finance,
                NotificationCategoryFilter.Service,
            ).forEach { item ->
                NotificationFilterButton(
                    label = item.label,
                    selected = item == current,
                    modifier = Modifier.weight(1f),
                    selectedColor = dashboardBlue,
                    selectedBackground = Color(0xFFEAF4FA),
                    onClick = { onSelect(item) },
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                NotificationCategoryFilter.Support,
                NotificationCategoryFilter.Security,
                NotificationCategoryFilter.System,
            ).forEach { item ->
                NotificationFilterButton(
                    label = item.label,
                    selected = item == current,
                    modifier = Modifier.weight(1f),
                    selectedColor = dashboardBlue,
                    selectedBackground = Color(0xFFEAF4FA),
                    onClick = { onSelect(item) },
                )
            }
        }
    }
}

/**
 * The button has a fixed 46dp height and a single-line label with ellipsis, so long labels are cut
 * off instead of making the button taller. Selected buttons use the given accent for text, a faded
 * border and a light background.
 */
@Composable
fun NotificationFilterButton(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    selectedColor: Color = pinGreen,
    selectedBackground: Color = Color(0xFFEAF7E3),
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier
            .height(46.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) selectedBackground else Color.White)
            .border(
                1.dp,
                if (selected) selectedColor.copy(alpha = 0.45f) else Color(0xFFD9E5ED),
                RoundedCornerShape(8.dp),
            ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
    ) {
        Text(
            text = label,
            color = if (selected) selectedColor else pinMutedInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One notification. Severity sets the icon tile, the tint and the border. Category sets the icon
 * and label. Unread state adds the green dot and the "Прочитано" button.
 */
@Composable
fun NotificationCard(
    notification: CabinetNotification,
    onRead: () -> Unit,
    onArchive: () -> Unit,
    onAction: () -> Unit,
) {
    val colors = notificationSeverityColors(notification.severity)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        backgroundColor = Color.White,
        elevation = 0.dp,
    ) {
        // Read cards use the neutral border. Only unread cards get the severity-colored border.
        Column(
            modifier = Modifier
                .border(1.dp, if (notification.read) pinBorder else colors.border, RoundedCornerShape(8.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.background),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = notificationCategoryIcon(notification.category),
                        contentDescription = notificationCategoryLabel(notification.category),
                        modifier = Modifier.size(24.dp),
                        tint = colors.icon,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = notification.title,
                            modifier = Modifier.weight(1f),
                            color = pinInk,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.subtitle1,
                        )
                        // The dot marks the notification as unread.
                        if (!notification.read) {
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(pinGreen),
                            )
                        }
                    }
                    Text(
                        text = notificationCategoryLabel(notification.category),
                        color = colors.icon,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Text(
                text = notification.body,
                color = pinMutedInk,
                style = MaterialTheme.typography.body2,
            )
            // happenedAt is shown, falling back to createdAt when happenedAt is blank.
            Text(
                text = formatDateTime(notification.happenedAt.ifBlank { notification.createdAt }),
                color = ztMutedText,
                fontSize = 12.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The action type "none" hides the action button. Any other value, including
                // unknown ones, shows it with a generic label.
                if (notification.action.type != "none") {
                    TextButton(onClick = onAction) { NotificationCardActionText(notification)(this) }
                }
                // The spacer pushes the read and archive buttons to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                if (!notification.read) {
                    TextButton(onClick = onRead) {
                        Text("Прочитано")
                    }
                }
                // Archived notifications get no archive button, but they still show the other
                // controls.
                if (!notification.archived) {
                    TextButton(onClick = onArchive) {
                        Text("В архив")
                    }
                }
            }
        }
    }
}

/**
 * Shown when the loaded list is empty, including when the current filters match nothing.
 */
@Composable
fun EmptyNotificationsCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        backgroundColor = Color.White,
        elevation = 0.dp,
    ) {
        Column(
            modifier = Modifier
                .border(1.dp, pinBorder, RoundedCornerShape(8.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Уведомлений нет",
                color = pinInk,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.subtitle1,
            )
            Text(
                text = "Когда появится важное сообщение, оно отобразится здесь.",
                color = ztMutedText,
                style = MaterialTheme.typography.body2,
            )
        }
    }
}

/**
 * Any severity other than critical, warning or success, including an empty string, gets the blue
 * informational style. The card uses the first color for the icon tile, the second for the unread
 * border, and the third for the icon tint and category label.
 */
fun notificationSeverityColors(severity: String): NotificationVisualColors = when (severity) {
    "critical" -> NotificationVisualColors(Color(0xFFFFEEEE), Color(0xFFF1B9B0), dashboardDanger)
    "warning" -> NotificationVisualColors(Color(0xFFFFF6E5), Color(0xFFF2D49B), dashboardWarning)
    "success" -> NotificationVisualColors(Color(0xFFEAF7E3), Color(0xFFC8EAB8), pinGreen)
    else -> NotificationVisualColors(Color(0xFFEAF4FA), Color(0xFFCFE3F0), dashboardBlue)
}

/**
 * Unknown categories get the generic account icon. The categories here match the card's labels and
 * the category filters.
 */
fun notificationCategoryIcon(category: String): ImageVector = when (category) {
    "finance" -> Icons.Filled.Payment
    "service" -> Icons.Filled.Home
    "support" -> Icons.Filled.SupportAgent
    "security" -> Icons.Filled.Security
    "system" -> Icons.Filled.Info
    else -> Icons.Filled.AccountCircle
}

/**
 * Unknown categories are labelled with the generic word for a message.
 */
fun notificationCategoryLabel(category: String): String = when (category) {
    "finance" -> "Финансы"
    "service" -> "Услуги"
    "support" -> "Поддержка"
    "security" -> "Безопасность"
    "system" -> "Система"
    else -> "Сообщение"
}

/**
 * open_security and open_profile share the same label, and unknown types fall back to "Открыть".
 * The section actually opened is chosen separately in openAction from the same type string.
 */
fun notificationActionLabel(actionType: String): String = when (actionType) {
    "open_payment" -> "Оплатить"
    "open_payments" -> "Открыть платежи"
    "open_support" -> "Открыть поддержку"
    "open_expenses" -> "Открыть расходы"
    "open_security" -> "Открыть профиль"
    "open_dashboard" -> "На главную"
    "open_profile" -> "Открыть профиль"
    else -> "Открыть"
}
