package su.synorix.els.lk

import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetNotification
import su.synorix.els.lk.data.NotificationCenter

/**
 * Function object that carries every openAction argument, including the onOpenSection callback, so
 * it can be a plain () -> Unit. The states are passed on as MutableState holders, so openAction
 * sees their values at call time. Status and category are fixed when the object is built.
 */
private class OpenSectionAction(
    private val notification: CabinetNotification,
    private val onOpenSection: (CabinetSection) -> Unit,
    private val apiClient: CabinetApiClient,
    private val scope: CoroutineScope,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val onUnreadCountChanged: (Int) -> Unit,
    private val centerState: androidx.compose.runtime.MutableState<NotificationCenter>,
    private val isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val messageState: androidx.compose.runtime.MutableState<String>,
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
