/*
 * Renders the cabinet's screens and dialogs as Compose previews, each wrapped in ZTCabinetTheme so
 * it is drawn with the app's theme. Every preview passes fixed sample values for one user,
 * client001, and no-op lambdas for callbacks, so taps and typing never leave the composable.
 * Screens that accept a client get null, and several of them then fall back to built-in sample
 * data. The tariff dialogs take their tariff from sampleDashboardSummary for the same user. No
 * state is shared between previews, so each renders on its own and in any order.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.ui.theme.ZTCabinetTheme

@Preview(showBackground = true)
@Composable
fun LoginPreview() {
    ZTCabinetTheme {
        // The login form is shown idle, with both fields filled, no message and submission off.
        LoginScreen(
            login = "client001",
            password = "secret",
            message = null,
            isSubmitting = false,
            onLoginChange = {},
            onPasswordChange = {},
            onSubmit = {},
            onPasswordRecoveryClick = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PinSetupPreview() {
    ZTCabinetTheme {
        // Shows the PIN form with the first entry filled, the confirmation empty and a status
        // message set; onSubmit takes two values, which are ignored here.
        PinSetupScreen(
            user = CabinetUser(id = 1, login = "client001"),
            pin = "1234",
            pinConfirm = "",
            isSubmitting = false,
            message = "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 PIN-код еще раз.",
            onPinChange = {},
            onPinConfirmChange = {},
            onSubmit = { _, _ -> },
            onSkip = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PinUnlockPreview() {
    ZTCabinetTheme {
        // Previewed with no status text; the biometric prompt offered on showing goes to an
        // empty handler.
        UnlockScreen(
            user = CabinetUser(id = 1, login = "client001"),
            pin = "****",
            isSubmitting = false,
            message = null,
            onPinChange = {},
            onUnlockByPin = {},
            onUnlockByBiometric = {},
            onUsePassword = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PayFormPreview() {
    ZTCabinetTheme {
        PaymentsScreen(
            client = null,
            baseUrl = "https://portal.example/",
            user = CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\""),
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PaymentHistoryPreview() {
    ZTCabinetTheme {
        // With no client the screen shows the sample payment history.
        PaymentHistoryScreen(
            client = null,
            baseUrl = "https://portal.example/",
            user = CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\""),
        )
    }
}

@Preview(showBackground = true)
@Composable
fun SupportPreview() {
    ZTCabinetTheme {
        // The session-refresh callback always reports false, and the auth-required callback does
        // nothing.
        SupportScreen(
            client = null,
            baseUrl = "https://portal.example/",
            user = CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\""),
            onRefreshSession = { false },
            onAuthRequired = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun ExpensesHistoryPreview() {
    ZTCabinetTheme {
        // With no client the screen shows the sample expense history.
        ExpensesScreen(
            client = null,
            baseUrl = "https://portal.example/",
            user = CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\""),
        )
    }
}

/**
 * Submission is off and logout is a no-op, so the profile is shown in its resting state.
 */
@Preview(showBackground = true)
@Composable
fun ProfilePreview() {
    ZTCabinetTheme {
        // With no client the sample summary is built from this user, so the header shows one
        // consistent client.
        ProfileScreen(
            client = null,
            baseUrl = "https://portal.example/",
            user = CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\""),
            currentDeviceId = "",
            isSubmitting = false,
            onLogout = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PromisedPaymentDialogPreview() {
    ZTCabinetTheme {
        // The tariff is built inline: the first tariff of the sample summary for this user.
        // first() throws NoSuchElementException if that list is empty, so the preview fails to
        // render. The API client is a real instance built from the preview's LocalContext.
        TariffChangeDialog(
            tariff = sampleDashboardSummary(CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\""))
                .services
                .tariffs
                .first(),
            apiClient = CabinetApiClient(LocalContext.current),
            baseUrl = "https://portal.example/",
            onRefreshSession = { false },
            onDismiss = {},
            onAuthRequired = {},
            onChanged = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun TariffChangeDialogPreview() {
    // The same sample data as the dialog preview above, built before the theme wraps the dialog.
    val user = CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\"")
    val summary = sampleDashboardSummary(user)
    // The first sample tariff is taken; an empty tariff list makes first() throw.
    val tariff = summary.services.tariffs.first()
    ZTCabinetTheme {
        TariffChangeDialog(
            tariff = tariff,
            apiClient = CabinetApiClient(LocalContext.current),
            baseUrl = "https://portal.example/",
            onRefreshSession = { false },
            onDismiss = {},
            onAuthRequired = {},
            onChanged = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun CabinetPreview() {
    ZTCabinetTheme {
        // With no client the cabinet opens on the dashboard tab, which shows its placeholder.
        ZTCabinetApp(
            user = CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\""),
            isSubmitting = false,
            onLogout = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun NotificationsPreview() {
    ZTCabinetTheme {
        // With no client the screen shows the sample notifications.
        NotificationsScreen(
            client = null,
            baseUrl = "https://portal.example/",
            user = CabinetUser(id = 1, login = "client001", displayName = "ООО \"Тест Клиент\""),
            onRefreshSession = { false },
            onAuthRequired = {},
            onUnreadCountChanged = {},
            onOpenSection = {},
        )
    }
}
