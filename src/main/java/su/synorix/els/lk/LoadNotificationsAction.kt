package su.synorix.els.lk

import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.NotificationCenter

/**
 * Function object that carries every loadNotifications argument, so it can be a plain () -> Unit
 * callback. The states are passed on as holders, so their values are read at call time. Status and
 * category are fixed when the object is built.
 */
private class LoadNotificationsAction(
    private val apiClient: CabinetApiClient,
    private val scope: CoroutineScope,
    private val centerState: androidx.compose.runtime.MutableState<NotificationCenter>,
    private val isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val messageState: androidx.compose.runtime.MutableState<String>,
    private val baseUrl: String,
    private val status: NotificationStatusFilter,
    private val category: NotificationCategoryFilter,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val onUnreadCountChanged: (Int) -> Unit,
    private val messageIsSuccessState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    /**
     * reset is always false here, so a load that needs reset = true must call loadNotifications
     * directly.
     */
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
