package su.synorix.els.lk

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.ui.theme.ZTCabinetTheme

@Preview(showBackground = true)
@Composable
fun LoginPreview() {
    // Each preview is wrapped in the app theme so colors and typography match the running app.
    ZTCabinetTheme {
        LoginPanel(
            baseUrl = "https://portal.example/API",
            login = "client001",
            password = "secret",
            message = null,
            loading = false,
            errorMessage = null,
            onLoginChange = {},
            onPasswordChange = {},
            onSubmit = {},
            onClearMessage = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PinSetupPreview() {
    ZTCabinetTheme {
        PinLockSetupPanel(
            pin = "1234",
            status = "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 PIN-код еще раз.",
            onPinChange = {},
            onSubmit = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PinUnlockPreview() {
    ZTCabinetTheme {
        // With biometricReady set to true, the panel is previewed with the biometric option
        // enabled and no status text.
        PinUnlockPanel(
            pin = "****",
            biometricReady = true,
            status = null,
            onPinChange = {},
            onSubmit = {},
            onBiometric = {},
            onLogout = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PayFormPreview() {
    ZTCabinetTheme {
        PayFormPanel(
            action = "https://portal.example/pay",
            paymentTarget = "3300001",
            paymentSum = "100",
            paymentMeta = "🔐🔐🔐",
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PaymentHistoryPreview() {
    ZTCabinetTheme {
        // The single operation sets payment = true with paymentSum = 100, matching its "+ 100.00"
        // amount text.
        PaymentHistoryPanel(
            loading = false,
            error = null,
            operations = listOf(
                UserOperation(id = 1, title = "Зачисление", date = "02.07.2026 — 10:00", amount = "+ 100.00", payment = true, paymentSum = 100),
            ),
            onRefresh = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun SupportPreview() {
    ZTCabinetTheme {
        SupportPanel(
            phone = "+7 (499) 000-00-00",
            email = "support@example.org",
            telegramUrl = "https://t.me/test_support",
        )
    }
}

@Preview(showBackground = true)
@Composable
fun ExpensesHistoryPreview() {
    ZTCabinetTheme {
        // This operation sets expense = true instead of payment, with a "- 25.00" amount.
        ExpensesHistoryPanel(
            loading = false,
            error = null,
            operations = listOf(
                UserOperation(id = 2, title = "Списание за услуги", date = "01.07.2026", amount = "- 25.00", expense = true),
            ),
            onRefresh = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun ProfilePreview() {
    ZTCabinetTheme {
        // The dashboard is built from the same id, login and name passed to the panel, so the
        // header and summary show one consistent client.
        ProfilePanel(
            name = "ООО \"Тест Клиент\"",
        login = "client001",
        verificationText = "Реквизиты: PHOTO_VERIFIED",
        verifyAction = "https://portal.example/",
        verificationRequest = "Верификация",
        dashboard = sampleDashboardSummary(
            CabinetUser(id = 1, login = "client001", name = "ООО \"Тест Клиент\"")
        ),
            promisedPaymentMessage = null,
            promisedPaymentLoading = false,
            onPromisedPayment = {},
            onPromisedPaymentMessage = {},
        onTariffChange = {},
        tariffChangeMessage = null,
        tariffChangeLoading = false,
        onTariffChangeMessage = {},
        tariffChangeFormUrl = "https://portal.example/",
            paymentLoading = false,
            paymentMessage = null,
            paymentUrl = "https://portal.example/pay",
            paymentTarget = "3300001",
            paymentSum = "100",
            paymentMeta = "🔐🔐🔐",
            paymentFields = listOf(PaymentFormField("mid", "m-7")),
            onRefresh = {},
            onPaymentMessage = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PromisedPaymentDialogPreview() {
    ZTCabinetTheme {
        // The sample summary must hold at least one tariff, because first() throws
        // NoSuchElementException on an empty list and the preview would fail to render. This
        // preview shows TariffChangeDialog, the same as TariffChangeDialogPreview.
        TariffChangeDialog(
            tariff = sampleDashboardSummary(CabinetUser(id = 1, login = "client001", name = "ООО \"Тест Клиент\""))
                .services
                .tariffs
                .first(),
            message = null,
            formUrl = "https://portal.example/",
            onSubmit = { false },
            onDismiss = {},
            onOpenWeb = {},
            onCopyLink = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun TariffChangeDialogPreview() {
    val user = CabinetUser(id = 1, login = "client001", name = "ООО \"Тест Клиент\"")
    val summary = sampleDashboardSummary(user)
    // Same rule as above: sampleDashboardSummary has to return a non-empty tariff list for this
    // preview to render.
    val tariff = summary.services.tariffs.first()
    ZTCabinetTheme {
        TariffChangeDialog(
            tariff = tariff,
            message = null,
            formUrl = "https://portal.example/",
            onSubmit = { false },
            onDismiss = {},
            onOpenWeb = {},
            onCopyLink = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun CabinetPreview() {
    ZTCabinetTheme {
        // The dashboard comes from the same CabinetUser as the user argument, and operations is
        // empty, so this preview renders the dashboard tab with no operation rows loaded.
        CabinetScreen(
            user = CabinetUser(id = 1, login = "client001", name = "ООО \"Тест Клиент\""),
            tab = CabinetDestination.DASHBOARD,
            refreshing = false,
            onRefresh = {},
            onLogout = {},
            onDashboard = {},
            onPayments = {},
            onSupport = {},
            onExpenses = {},
            onProfile = {},
            banner = null,
            onBannerMessage = {},
            dashboard = sampleDashboardSummary(CabinetUser(id = 1, login = "client001", name = "ООО \"Тест Клиент\"")),
            dashboardLoading = false,
            dashboardError = null,
            onDashboardRefresh = {},
            onPromisedPayment = {},
            onTariffChange = {},
            promisedPaymentMessage = null,
            promisedPaymentLoading = false,
            tariffChangeMessage = null,
            tariffChangeLoading = false,
            onTariffChangeMessage = {},
            operations = emptyList(),
            operationsLoading = false,
            operationsError = null,
            onOperationsRefresh = {},
            paymentLoading = false,
            paymentMessage = null,
            paymentUrl = "https://portal.example/pay",
            paymentTarget = "3300001",
            paymentSum = "100",
            paymentMeta = "🔐🔐🔐",
            paymentFields = listOf(PaymentFormField("mid", "m-7")),
            onPaymentMessage = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
fun NotificationsPreview() {
    ZTCabinetTheme {
        // The pushed token equals the last registered one while permission is not granted, so the
        // card is previewed with a registered token but missing permission.
        NotificationsCard(
            permissionGranted = false,
            firebaseAvailable = true,
            pushToken = "test-token",
            lastRegisteredToken = "test-token",
            status = "Требуется разрешение.",
            autoRegisterAtStartup = true,
            onRequestPermission = {},
            onRefreshToken = {},
            onRegisterCurrent = {},
            onAutoRegisterChange = {},
        )
    }
}
