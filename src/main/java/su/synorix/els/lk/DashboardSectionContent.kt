package su.synorix.els.lk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.NotificationCenter

/**
 * Body of the notifications dashboard card. The filters arrive as values, but selections are
 * written back only as enum names into the string states, so the new filter shows up once the
 * caller recomposes.
 */
private class DashboardSectionContent(
    private val currentCenter: NotificationCenter?,
    private val status: NotificationStatusFilter,
    private val statusNameState: MutableState<String>,
    private val category: NotificationCategoryFilter,
    private val categoryNameState: MutableState<String>,
    private val apiClient: CabinetApiClient,
    private val scope: CoroutineScope,
    private val baseUrl: String,
    private val onRefreshSession: suspend () -> Boolean,
    private val onAuthRequired: () -> Unit,
    private val onUnreadCountChanged: (Int) -> Unit,
    private val messageState: MutableState<String?>,
    private val messageIsSuccessState: MutableState<Boolean>,
    private val centerState: MutableState<NotificationCenter?>,
    private val isLoadingState: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(dashboardSectionCard: ColumnScope) {
        Text(
            text = "Здесь будут сообщения от биллинга, поддержки и системы безопасности.",
            color = pinMutedInk,
            style = MaterialTheme.typography.body2,
        )
        NotificationFilterGroup(title = "Показать", subtitle = "Выберите состояние сообщений") {
            // Stores the enum name, not the enum, so the caller must map the name back to a
            // filter.
            NotificationStatusSelector(selected = status, onSelected = { statusNameState.value = it.name })
        }
        NotificationFilterGroup(title = "Тема сообщения", subtitle = "Сузьте список по разделу личного кабинета") {
            NotificationCategorySelector(selected = category, onSelected = { categoryNameState.value = it.name })
        }
        // Counters appear only once a notification center has loaded. While it is null, this row
        // is skipped.
        currentCenter?.let { center ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // weight resolves against the Row's scope, so the two counters split the width
                // equally.
                DashboardSmallStat(title = "Новые", value = center.unreadCount.toString(), modifier = Modifier.weight(1f))
                // Taken from the pagination total, not from the items already held.
                DashboardSmallStat(title = "Всего", value = center.pagination.totalCount.toString(), modifier = Modifier.weight(1f))
            }
        }
        
        // "Mark all read" is only offered while there are unread notifications
        if ((currentCenter?.unreadCount ?: 0) > 0) {
            // The filters captured at composition are passed along with all state holders, so the
            // call runs with what is currently shown.
            Button(
                onClick = {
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
                modifier = Modifier.fillMaxWidth(),
                elevation = ButtonDefaults.elevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
                shape = RoundedCornerShape(8.dp),
                colors = profileButtonColors(),
            ) {
                Text("Прочитать все")
            }
        }
    }
}
