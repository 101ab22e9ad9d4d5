/*
 * Builds the signed-in cabinet's app shell: ZTCabinetApp keeps the selected section, the unread
 * notification count and the soft-update status in remembered state, and draws a scaffold with a
 * gradient top bar and a bottom navigation over every CabinetSection. Effects keyed on the client,
 * base URL and user id load the badge count, check the app version and register for push. Each
 * request that fails with 401 is retried once, only if onRefreshSession returns true.
 * ZTCabinetAppBody maps the selected section to its screen and passes down the client, base URL
 * and auth callbacks. A push target switches the section, marks its notification read and is then
 * reported consumed, and an update dialog appears when the server asks for one.
 */
package su.synorix.els.lk

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.IconButton
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.AppVersionStatus
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.ui.theme.ztBackground
import su.synorix.els.lk.ui.theme.ztGreen

/**
 * With a null client the badge count comes from sampleNotifications, and the version check, push
 * registration and read-marking are all skipped.
 */
@Composable
fun ZTCabinetApp(
    user: CabinetUser,
    client: CabinetApiClient? = null,
    baseUrl: String = "https://cabinet.example/",
    currentDeviceId: String = "",
    isSubmitting: Boolean,
    pushNavigationTarget: PushNavigationTarget? = null,
    onPushNavigationTargetConsumed: () -> Unit = {},
    onRefreshSession: suspend () -> Boolean = { false },
    onAuthRequired: () -> Unit = {},
    onLogout: () -> Unit,
) {
    var currentSection by remember { mutableStateOf(CabinetSection.Dashboard) }
    var unreadCount by remember { mutableStateOf(0) }
    var softUpdateStatus by remember { mutableStateOf<AppVersionStatus?>(null) }
    // Uses rememberSaveable, so a dismissed version stays dismissed when the activity is
    // recreated, while the section and badge count are held only by remember. Zero stands for no
    // dismissal: if the user taps Later on version code 42, the value becomes 42 and the dialog
    // stays hidden until the server reports another code.
    var dismissedSoftUpdateCode by rememberSaveable { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // refreshNotificationCount launches in this effect's coroutine, so a key change cancels an
    // earlier request and the previous account's count can't overwrite the badge.
    LaunchedEffect(client, baseUrl, user.id) {
        refreshNotificationCount(client, user, this, onCount = { unreadCount = it }, baseUrl = baseUrl, onRefreshSession = onRefreshSession)
    }
    // Runs again when the user or client changes, so each account gets its own version check.
    LaunchedEffect(client, baseUrl, user.id) {
        val apiClient = client ?: return@LaunchedEffect
        var result = apiClient.appVersionStatus(baseUrl)
        // On 401 try to refresh the session once and repeat the request
        if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
            result = apiClient.appVersionStatus(baseUrl)
        }
        if (result is ApiResult.Success) {
            // A Success with shouldShow false sets the status to null and hides any dialog already
            // shown, while a Failure leaves the previous status in place.
            softUpdateStatus = result.value.takeIf { it.shouldShow }
        }
    }
    // Keyed only on the target, so it runs again only when the caller passes a different target.
    LaunchedEffect(pushNavigationTarget) {
        val target = pushNavigationTarget ?: return@LaunchedEffect
        // The section changes before any network call, so the screen switches even if marking the
        // notification read fails.
        currentSection = target.section
        val notificationId = target.notificationId
        if (notificationId == null || client == null) {
            // The target is reported consumed on this early exit and after the read request below,
            // whatever that request returned.
            onPushNavigationTargetConsumed()
            return@LaunchedEffect
        }
        var readResult = client.markNotificationRead(baseUrl, notificationId)
        if (readResult is ApiResult.Failure && readResult.statusCode == 401 && onRefreshSession()) {
            readResult = client.markNotificationRead(baseUrl, notificationId)
        }
        if (readResult is ApiResult.Success) {
            // Takes the server's unread count from the response instead of decrementing locally,
            // so the badge matches the server.
            unreadCount = readResult.value.unreadCount
        }
        onPushNavigationTargetConsumed()
    }
    // The device id is part of the key, so a changed id uploads the push registration again.
    LaunchedEffect(client, baseUrl, currentDeviceId, user.id) {
        val apiClient = client ?: return@LaunchedEffect
        PushRegistration.requestAndUpload(
            context = context.applicationContext,
            apiClient = apiClient,
            baseUrl = baseUrl,
            deviceId = currentDeviceId,
            onAuthRetry = onRefreshSession,
        )
    }

    Scaffold(
        topBar = {
            CabinetTopBar(
                onProfile = { currentSection = CabinetSection.Profile },
                onPayment = { currentSection = CabinetSection.Payments },
                onMessages = { currentSection = CabinetSection.Notifications },
                unreadCount = unreadCount,
            )
        },
        bottomBar = {
            BottomNavigation(modifier = Modifier.navigationBarsPadding(), backgroundColor = Color.White, contentColor = ztGreen, elevation = 8.dp) {
                // Every section appears in enum order. The top bar also gives shortcuts to
                // Profile, Payments and Notifications through the same currentSection state.
                CabinetSection.values().forEach { section ->
                    BottomNavigationItem(
                        selected = currentSection == section,
                        onClick = { currentSection = section },
                        icon = { SectionIcon(section) },
                        label = { Text(section.navTitle) },
                    )
                }
            }
        },
    ) { padding ->
        Surface(modifier = Modifier.fillMaxSize().background(ztBackground).padding(padding), color = ztBackground) {
            // Passing the section setter and the count setter lets the notifications screen open
            // other sections and update the top-bar badge.
            ZTCabinetAppBody(
                user = user,
                client = client,
                baseUrl = baseUrl,
                onRefreshSession = onRefreshSession,
                onAuthRequired = onAuthRequired,
                currentDeviceId = currentDeviceId,
                isSubmitting = isSubmitting,
                onLogout = onLogout,
                currentSection = currentSection,
                onSectionSelected = { currentSection = it },
                notificationUnreadCount = unreadCount,
                onNotificationUnreadCountChanged = { unreadCount = it },
            )
        }
    }

    // A blocking status is always shown; a non-blocking one is shown only while its
    // latestVersionCode differs from the dismissed code. For example, a dismissed code of 42 hides
    // a soft update for 42 but shows one for 43.
    softUpdateStatus
        ?.takeIf { status -> status.isBlocking || status.latestVersionCode != dismissedSoftUpdateCode }
        ?.let { status ->
            AppUpdateDialog(
                status = status,
                onUpdate = { openAppUpdatePage(context, status) },
                onDismiss = {
                    if (!status.isBlocking) {
                        // Blocking updates never record a dismissal, so the dialog cannot be
                        // hidden for them.
                        dismissedSoftUpdateCode = status.latestVersionCode
                    }
                },
            )
        }
}

@Composable
fun ZTCabinetAppBody(
    user: CabinetUser,
    client: CabinetApiClient?,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
    onAuthRequired: () -> Unit,
    currentDeviceId: String,
    isSubmitting: Boolean,
    onLogout: () -> Unit,
    currentSection: CabinetSection,
    onSectionSelected: (CabinetSection) -> Unit,
    notificationUnreadCount: Int,
    onNotificationUnreadCountChanged: (Int) -> Unit,
) {
    // The when covers every enum value, so a new section needs a branch here and in SectionIcon.
    when (currentSection) {
        CabinetSection.Dashboard -> DashboardScreen(client = client, baseUrl = baseUrl, user = user, onRefreshSession = onRefreshSession, onAuthRequired = onAuthRequired)
        CabinetSection.Pay -> PaymentsScreen(client = client, baseUrl = baseUrl, user = user, onRefreshSession = onRefreshSession, onAuthRequired = onAuthRequired)
        CabinetSection.Payments -> PaymentHistoryScreen(client = client, baseUrl = baseUrl, user = user, onRefreshSession = onRefreshSession, onAuthRequired = onAuthRequired)
        CabinetSection.Support -> SupportScreen(client = client, baseUrl = baseUrl, user = user, onRefreshSession = onRefreshSession, onAuthRequired = onAuthRequired)
        CabinetSection.Expenses -> ExpensesScreen(client = client, baseUrl = baseUrl, user = user, onRefreshSession = onRefreshSession, onAuthRequired = onAuthRequired)
        // Only the profile screen receives the device id, the submitting flag and the logout
        // callback.
        CabinetSection.Profile -> ProfileScreen(
            client = client,
            baseUrl = baseUrl,
            user = user,
            currentDeviceId = currentDeviceId,
            isSubmitting = isSubmitting,
            onLogout = onLogout,
            onRefreshSession = onRefreshSession,
            onAuthRequired = onAuthRequired,
        )
        CabinetSection.Notifications -> NotificationsScreen(
            client = client,
            baseUrl = baseUrl,
            user = user,
            onRefreshSession = onRefreshSession,
            onAuthRequired = onAuthRequired,
            onUnreadCountChanged = onNotificationUnreadCountChanged,
            onOpenSection = onSectionSelected,
        )
    }
}

/**
 * Fetches the unread count on the scope it is given, so cancelling that scope also stops the
 * request. With a null client the sample count is delivered at once, without a coroutine.
 */
private fun refreshNotificationCount(
    client: CabinetApiClient?,
    user: CabinetUser,
    scope: CoroutineScope,
    onCount: (Int) -> Unit,
    baseUrl: String,
    onRefreshSession: suspend () -> Boolean,
) {
    if (client == null) {
        onCount(sampleNotifications(user).unreadCount)
        return
    }
    scope.launch {
        var result = client.notificationCount(baseUrl)
        // Same single retry rule as the other requests: a second call happens only after a 401 and
        // a successful session refresh.
        if (result is ApiResult.Failure && result.statusCode == 401 && onRefreshSession()) {
            result = client.notificationCount(baseUrl)
        }
        // On failure onCount is not called and the badge keeps its last value.
        if (result is ApiResult.Success) {
            onCount(result.value)
        }
    }
}

/**
 * Shows the server's title and message unless they are blank, in which case it falls back to
 * built-in texts chosen by whether the update is blocking.
 */
@Composable
fun AppUpdateDialog(
    status: AppVersionStatus,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    val title = status.title.ifBlank {
        if (status.isBlocking) "Необходимо обновить приложение" else "Доступно обновление"
    }
    val message = status.message.ifBlank {
        if (status.isBlocking) {
            "Эта версия приложения больше не поддерживается. Обновите приложение, чтобы продолжить работу."
        } else {
            "Вышла новая версия приложения. Рекомендуем обновиться, чтобы получить последние улучшения."
        }
    }
    // For a blocking update, back presses and taps outside the dialog are ignored, so it stays
    // open until the user updates.
    AlertDialog(
        onDismissRequest = { if (!status.isBlocking) onDismiss() },
        title = {
            Text(
                text = title,
                color = pinInk,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = message,
                    color = pinMutedInk,
                    style = MaterialTheme.typography.body2,
                )
                // If latestVersionName is blank, the numeric version code is shown in its place.
                Text(
                    text = "Текущая версия: ${status.currentVersionName} · актуальная: ${status.latestVersionName.ifBlank { "код версии ${status.latestVersionCode}" }}",
                    color = pinMutedInk,
                    style = MaterialTheme.typography.caption,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onUpdate,
                elevation = ButtonDefaults.elevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
                shape = RoundedCornerShape(8.dp),
                colors = profileButtonColors(),
            ) {
                Text("Обновить")
            }
        },
        dismissButton = if (status.isBlocking) {
            null
        } else {
            {
                TextButton(onClick = onDismiss) {
                    Text("Позже")
                }
            }
        },
        shape = RoundedCornerShape(8.dp),
        backgroundColor = Color.White,
    )
}

/**
 * Opens storeUrl when it is neither null nor blank, and otherwise a store details page.
 */
private fun openAppUpdatePage(context: android.content.Context, status: AppVersionStatus) {
    val targetUrl = status.storeUrl
        .takeIf { it.isNullOrBlank().not() }
        ?: "https://play.google.com/store/apps/details?id=YOUR_APP_ID"
    // Any exception from startActivity, for example when no app can open the link, is discarded
    // and the dialog stays as it is.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)).apply {
                // The flag lets startActivity work even when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }
}

/**
 * Lays out profile on the left, the logo in the middle and messages with its badge plus payment on
 * the right, over a green-to-blue horizontal gradient.
 */
@Composable
fun CabinetTopBar(
    onProfile: () -> Unit,
    onPayment: () -> Unit,
    onMessages: () -> Unit,
    unreadCount: Int,
) {
    Surface(modifier = Modifier.statusBarsPadding(), color = Color.White, elevation = 0.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xFFA6EB86), Color(0xFF9BD9F8)),
                    ),
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MobileTopBarIconButton(
                iconRes = R.drawable.ic_top_profile,
                contentDescription = "Настройки профиля",
                onClick = onProfile,
            )

            // weight(1f) gives the logo box all the width left between the buttons, so the logo
            // stays centred between them.
            Box(
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.zt_horizont),
                    contentDescription = "Тихая гавань",
                    modifier = Modifier.width(224.dp).height(36.dp),
                    contentScale = ContentScale.Fit,
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                MobileTopBarIconButton(
                    iconRes = R.drawable.ic_top_message,
                    contentDescription = "Сообщения",
                    onClick = onMessages,
                    badgeCount = unreadCount,
                )
                MobileTopBarIconButton(
                    iconRes = R.drawable.ic_top_payment,
                    contentDescription = "Оплата",
                    onClick = onPayment,
                )
            }
        }
    }
}

/**
 * Draws a 48dp rounded, lightly tinted square with a grey border, with an IconButton filling it so
 * the whole square can be tapped.
 */
@Composable
fun MobileTopBarIconButton(
    iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
    badgeCount: Int = 0,
) {
    val iconBoxColor = Color(0xFFA0A0A0)

    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(iconBoxColor.copy(alpha = 0.14f))
            .border(1.dp, iconBoxColor, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        IconButton(onClick = onClick, modifier = Modifier.fillMaxSize()) {
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = contentDescription,
                modifier = Modifier.size(25.dp),
            )
        }
        // Counts of zero or below draw no badge.
        if (badgeCount > 0) {
            // The badge is aligned to the top-end corner over the button. The 18dp minimum width
            // with a 9dp corner radius makes it a circle for one digit and a pill for longer text.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp, end = 4.dp)
                    .height(18.dp)
                    .widthIn(min = 18.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(dashboardDanger)
                    .padding(horizontal = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun SectionIcon(section: CabinetSection) {
    // Pay and Payments share the Payment icon, so in the bottom bar only their labels tell them
    // apart.
    val icon = when (section) {
        CabinetSection.Dashboard -> Icons.Filled.Home
        CabinetSection.Pay -> Icons.Filled.Payment
        CabinetSection.Payments -> Icons.Filled.Payment
        CabinetSection.Support -> Icons.Filled.SupportAgent
        CabinetSection.Expenses -> Icons.Filled.Link
        CabinetSection.Profile -> Icons.Filled.AccountCircle
        CabinetSection.Notifications -> Icons.Filled.Email
    }
    // The section's navTitle doubles as the icon's content description for accessibility.
    Icon(icon, contentDescription = section.navTitle)
}
