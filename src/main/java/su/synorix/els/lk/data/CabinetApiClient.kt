/*
 * Calls the cabinet web API over HttpURLConnection: each call becomes a form-encoded POST or a
 * query-string GET, and each JSON reply becomes a typed ApiResult. Every public call goes through
 * requestJson. It runs on the IO dispatcher, sends the stored cookies and, for POSTs, the stored
 * CSRF token. It then saves any Set-Cookie headers and csrf_token from the reply before checking
 * the ok flag. The cookies and the token live in one private SharedPreferences file shared by all
 * calls, so several calls first run status when no token is stored. The private to* mappers read
 * every field with a fallback, so missing keys become zeros, empty strings, empty lists or null
 * rather than errors.
 */
package su.synorix.els.lk.data

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import su.synorix.els.lk.BuildConfig

/**
 * One instance holds no session state of its own: cookies, CSRF token and server address are read
 * from and written to SharedPreferences on each use. Two instances built from any Context
 * therefore see the same session.
 */
class CabinetApiClient(context: Context) {
    /**
     * Uses the application context, so the client never keeps a reference to an Activity passed
     * in. The file holds three keys: the server address, the cookie map as JSON text, and the CSRF
     * token.
     */
    private val preferences = context.applicationContext.getSharedPreferences("zt_cabinet_api", Context.MODE_PRIVATE)

    /**
     * Returns the normalized server address and keeps the stored copy in step with it. When the
     * stored value differs, including the first run when nothing is stored yet, it writes the new
     * address and removes the cookies and CSRF token. They were obtained from the other address
     * and are not sent to this one. Most methods use this as their default baseUrl, so the check
     * runs on nearly every call.
     */
    fun savedBaseUrl(): String {
        val saved = normalizeBaseUrl(BuildConfig.DEFAULT_API_BASE_URL)
        if (preferences.getString(KEY_BASE_URL, null) != saved) {
            preferences.edit()
                .putString(KEY_BASE_URL, saved)
                .remove(KEY_COOKIES)
                .remove(KEY_CSRF)
                .apply()
        }
        return saved
    }

    /**
     * Stores the address produced by savedBaseUrl, and drops cookies and token whenever the stored
     * value changes. The baseUrl argument does not affect what is written.
     */
    fun saveBaseUrl(baseUrl: String) {
        val normalized = savedBaseUrl()
        val previous = preferences.getString(KEY_BASE_URL, null)
        val editor = preferences.edit().putString(KEY_BASE_URL, normalized)
        if (previous != normalized) {
            editor.remove(KEY_COOKIES).remove(KEY_CSRF)
        }
        editor.apply()
    }

    /**
     * Drops cookies and CSRF token but keeps the stored address, so the next request goes out with
     * no session at all.
     */
    fun clearLocalSession() {
        clearSession()
    }

    /**
     * Any csrf_token and Set-Cookie in this reply are stored by requestJson like any other. That
     * is why the token-needing methods below call it first when no token is held. The reply is
     * mapped by toAuthStatus, so authenticated is false unless the reply says otherwise.
     */
    suspend fun status(baseUrl: String = savedBaseUrl()): ApiResult<AuthStatus> {
        return requestJson("GET", baseUrl, "api/auth/status.php") { toAuthStatus(it) }
    }

    /**
     * Works against the address from savedBaseUrl and stores it before sending.
     */
    suspend fun login(baseUrl: String, login: String, password: String): ApiResult<AuthStatus> {
        val normalized = savedBaseUrl()
        saveBaseUrl(normalized)
        // With no stored token, the POST would go out without an X-CSRF-Token header. Calling
        // status first lets requestJson store the token and session cookie that the login POST
        // then carries.
        if (csrfToken().isBlank()) {
            val statusResult = status(normalized)
            // The status Failure is handed back unchanged, so the caller sees the network or
            // server message of the priming call, not of the login.
            if (statusResult is ApiResult.Failure) return statusResult
        }
        return requestJson(
            "POST",
            normalized,
            "api/auth/login.php",
            mapOf("login" to login, "password" to password)
        ) { json ->
            // requestJson has already checked "ok", so this catches responses that are "ok" but
            // not signed in. Throwing makes requestJson return a Failure with this message instead
            // of Success.
            if (!json.optBoolean("authenticated", false)) {
                throw IllegalStateException(json.optString("message").ifBlank { "Login failed." })
            }
            // Reached only for ok and authenticated replies. LoginStatusParser is built with this
            // client and produces the AuthStatus.
            LoginStatusParser(this)(json)
        }
    }

    /**
     * First recovery step. It primes the CSRF token through status like login does, then POSTs the
     * phone as given and lets PasswordRecoveryStartParser map the reply.
     */
    suspend fun passwordRecoveryStart(
        baseUrl: String = savedBaseUrl(),
        phone: String
    ): ApiResult<PasswordRecoveryStart> {
        if (csrfToken().isBlank()) {
            val statusResult = status(baseUrl)
            // Returning a status Failure from a method typed for another result compiles because
            // the Failure value fits any ApiResult type here.
            if (statusResult is ApiResult.Failure) return statusResult
        }
        return requestJson(
            "POST",
            baseUrl,
            "api/auth/recovery-start.php",
            mapOf("phone" to phone),
            PasswordRecoveryStartParser
        )
    }

    /**
     * Sends recovery_id as decimal text with token and code unchanged, after the same CSRF
     * priming. PasswordRecoveryVerifyParser receives this client so it can reuse the mapping
     * helpers.
     */
    suspend fun passwordRecoveryVerify(
        baseUrl: String = savedBaseUrl(),
        recoveryId: Int,
        token: String,
        code: String
    ): ApiResult<PasswordRecoveryVerify> {
        if (csrfToken().isBlank()) {
            val statusResult = status(baseUrl)
            if (statusResult is ApiResult.Failure) return statusResult
        }
        return requestJson(
            "POST",
            baseUrl,
            "api/auth/recovery-verify.php",
            mapOf(
                "recovery_id" to recoveryId.toString(),
                "token" to token,
                "code" to code
            ),
            PasswordRecoveryVerifyParser(this)
        )
    }

    /**
     * Both password fields are sent exactly as given. This method does not compare them or check
     * their length, so any mismatch can only be reported by the server's reply.
     */
    suspend fun passwordRecoveryReset(
        baseUrl: String = savedBaseUrl(),
        recoveryId: Int,
        token: String,
        userId: Int,
        password: String,
        passwordConfirm: String
    ): ApiResult<PasswordRecoveryResult> {
        if (csrfToken().isBlank()) {
            val statusResult = status(baseUrl)
            if (statusResult is ApiResult.Failure) return statusResult
        }
        return requestJson(
            "POST",
            baseUrl,
            "api/auth/recovery-reset.php",
            mapOf(
                "recovery_id" to recoveryId.toString(),
                "token" to token,
                "user_id" to userId.toString(),
                "password" to password,
                "password_confirm" to passwordConfirm
            ),
            PasswordResetParser
        )
    }

    /**
     * Same CSRF priming as the other recovery calls. Phone and comment go out unchanged, and
     * PasswordRecoverySupportParser maps the reply.
     */
    suspend fun passwordRecoverySupport(
        baseUrl: String = savedBaseUrl(),
        phone: String,
        comment: String
    ): ApiResult<PasswordRecoveryResult> {
        if (csrfToken().isBlank()) {
            val statusResult = status(baseUrl)
            if (statusResult is ApiResult.Failure) return statusResult
        }
        return requestJson(
            "POST",
            baseUrl,
            "api/auth/recovery-support.php",
            mapOf(
                "phone" to phone,
                "comment" to comment
            ),
            PasswordRecoverySupportParser
        )
    }

    /**
     * Unlike the recovery and logout calls, no status call comes first. An X-CSRF-Token header is
     * sent only if a token is already stored. baseUrl has no default and must be passed.
     */
    suspend fun registerMobileDevice(
        baseUrl: String,
        deviceId: String,
        deviceName: String
    ): ApiResult<MobileRegistration> {
        return requestJson(
            "POST",
            baseUrl,
            "api/mobile/register.php",
            mapOf(
                "device_id" to deviceId,
                "device_name" to deviceName
            ),
            MobileRegistrationParser
        )
    }

    /**
     * The reply is mapped by toAuthStatus with its default, so authenticated follows the reply's
     * own flag and is false when the flag is absent. Any new cookies or token in the reply are
     * stored by requestJson as usual.
     */
    suspend fun refreshMobileSession(
        baseUrl: String,
        deviceId: String,
        refreshToken: String
    ): ApiResult<AuthStatus> {
        return requestJson(
            "POST",
            baseUrl,
            "api/mobile/refresh.php",
            mapOf(
                "device_id" to deviceId,
                "refresh_token" to refreshToken
            )
        ) { json -> toAuthStatus(json) }
    }

    /**
     * No CSRF priming. The Unit result comes from RevokeMobileDeviceResponseHandler, and the
     * stored cookies are left as they are.
     */
    suspend fun revokeMobileDevice(
        baseUrl: String,
        deviceId: String,
        refreshToken: String
    ): ApiResult<Unit> {
        return requestJson(
            "POST",
            baseUrl,
            "api/mobile/revoke.php",
            mapOf(
                "device_id" to deviceId,
                "refresh_token" to refreshToken
            ),
            RevokeMobileDeviceResponseHandler
        )
    }

    /**
     * Primes the CSRF token like login, since this POST may be the first request after start.
     * provider defaults to "fcm" and is sent beside the device id and token.
     */
    suspend fun updatePushToken(
        baseUrl: String = savedBaseUrl(),
        deviceId: String,
        pushToken: String,
        provider: String = "fcm"
    ): ApiResult<Unit> {
        if (csrfToken().isBlank()) {
            val statusResult = status(baseUrl)
            if (statusResult is ApiResult.Failure) return statusResult
        }
        return requestJson(
            "POST",
            baseUrl,
            "api/mobile/push-token.php",
            mapOf(
                "device_id" to deviceId,
                "provider" to provider,
                "push_token" to pushToken
            ),
            PushTokenResponseHandler
        )
    }

    suspend fun appVersionStatus(baseUrl: String = savedBaseUrl()): ApiResult<AppVersionStatus> {
        // The query carries fixed platform, package and version values, each URL-encoded, giving
        // platform=android&package_name=su.synorix.els.lk&version_code=2&version_name=1.0.1.
        // toAppVersionStatus falls back to these same version values when the reply leaves them
        // out.
        val query = listOf(
            "platform" to "android",
            "package_name" to "su.synorix.els.lk",
            "version_code" to "2",
            "version_name" to "1.0.1",
        ).joinToString("&") { (key, value) -> "${urlEncode(key)}=${urlEncode(value)}" }
        return requestJson("GET", baseUrl, "api/mobile/version.php?$query") { json -> toAppVersionStatus(json) }
    }

    suspend fun dashboardSummary(baseUrl: String = savedBaseUrl()): ApiResult<DashboardSummary> {
        // The reply must hold a "summary" object. Without one, the thrown IllegalStateException
        // becomes a Failure with that text instead of a summary full of defaults.
        return requestJson("GET", baseUrl, "api/dashboard/summary.php") { json ->
            toDashboardSummary(json.optJSONObject("summary") ?: throw IllegalStateException("Dashboard summary is missing."))
        }
    }

    /**
     * accountId and amount are sent unchanged, with amount under the form key "sum". Any number
     * formatting or range checks have to happen before this call.
     */
    suspend fun createPayment(baseUrl: String = savedBaseUrl(), accountId: String, amount: String): ApiResult<PaymentCreateResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/payment/create.php",
            mapOf("account_id" to accountId, "sum" to amount),
            PaymentCreateParser
        )
    }

    /**
     * Always sends confirm=1. A missing amount maps to 0.0, and a blank or "null" burn_time maps
     * to null through optNullableString.
     */
    suspend fun activatePromisedPayment(baseUrl: String = savedBaseUrl()): ApiResult<PromisedPaymentResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/payment/promised.php",
            mapOf("confirm" to "1")
        ) { json ->
            PromisedPaymentResult(
                message = json.optString("message"),
                amount = json.optDouble("amount", 0.0),
                burnTime = json.optNullableString("burn_time")
            )
        }
    }

    suspend fun paymentsHistory(
        baseUrl: String = savedBaseUrl(),
        dateFrom: String? = null,
        dateTo: String? = null,
        page: Int = 1,
        limit: Int = 100,
        methodFilter: String = "",
        statusFilter: String = "active",
        search: String = "",
        amountMin: String = "",
        amountMax: String = ""
    ): ApiResult<PaymentsHistory> {
        // paymentsHistoryQuery clamps page and limit and whitelists the status filter, so
        // out-of-range arguments still give a valid query. The reply must hold a "payments"
        // object.
        return requestJson(
            "GET",
            baseUrl,
            "api/payments/list.php?" + paymentsHistoryQuery(
                dateFrom,
                dateTo,
                page,
                limit,
                methodFilter,
                statusFilter,
                search,
                amountMin,
                amountMax
            )
        ) { json ->
            toPaymentsHistory(json.optJSONObject("payments") ?: throw IllegalStateException("Payments history is missing."))
        }
    }

    suspend fun expensesHistory(
        baseUrl: String = savedBaseUrl(),
        dateFrom: String? = null,
        dateTo: String? = null,
        page: Int = 1,
        limit: Int = 100,
        type: String = "all",
        search: String = "",
        amountMin: String = "",
        amountMax: String = ""
    ): ApiResult<ExpensesHistory> {
        // expensesHistoryQuery applies the same clamping and whitelists type. The reply must hold
        // an "expenses" object, or the call fails with that message.
        return requestJson(
            "GET",
            baseUrl,
            "api/expenses/list.php?" + expensesHistoryQuery(
                dateFrom,
                dateTo,
                page,
                limit,
                type,
                search,
                amountMin,
                amountMax
            )
        ) { json ->
            toExpensesHistory(json.optJSONObject("expenses") ?: throw IllegalStateException("Expenses history is missing."))
        }
    }

    suspend fun supportTickets(
        baseUrl: String = savedBaseUrl(),
        dateFrom: String? = null,
        dateTo: String? = null,
        statusFilter: String = "all",
        search: String = "",
        page: Int = 1,
        limit: Int = 10
    ): ApiResult<SupportTickets> {
        // supportQuery clamps limit to 5..50 rather than the 10..100 used by the history queries.
        // The reply must hold a "support" object.
        return requestJson(
            "GET",
            baseUrl,
            "api/support/list.php?" + supportQuery(dateFrom, dateTo, statusFilter, search, page, limit)
        ) { json ->
            toSupportTickets(json.optJSONObject("support") ?: throw IllegalStateException("Support tickets are missing."))
        }
    }

    /**
     * The description is sent as given, with no CSRF priming. SupportTicketCreateParser maps the
     * reply.
     */
    suspend fun createSupportTicket(
        baseUrl: String = savedBaseUrl(),
        description: String
    ): ApiResult<SupportMutationResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/support/create.php",
            mapOf("description" to description),
            SupportTicketCreateParser
        )
    }

    /**
     * ticketId is sent as decimal text together with the comment. The reply goes to
     * SupportTicketCommentParser.
     */
    suspend fun addSupportTicketComment(
        baseUrl: String = savedBaseUrl(),
        ticketId: Int,
        comment: String
    ): ApiResult<SupportMutationResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/support/comment.php",
            mapOf(
                "ticket_id" to ticketId.toString(),
                "comment" to comment
            ),
            SupportTicketCommentParser
        )
    }

    /**
     * Passes the link id as a query parameter. The reply must contain "tariff_change", whose
     * "current" part may be absent and then maps to null.
     */
    suspend fun tariffChangeOptions(baseUrl: String = savedBaseUrl(), tariffLinkId: Int): ApiResult<TariffChangeOptions> {
        return requestJson(
            "GET",
            baseUrl,
            "api/tariffs/options.php?tariff_link_id=${urlEncode(tariffLinkId.toString())}"
        ) { json ->
            toTariffChangeOptions(json.optJSONObject("tariff_change") ?: throw IllegalStateException("Tariff change options are missing."))
        }
    }

    /**
     * Always sends confirm=1 with both ids as decimal text. target is null when the reply carries
     * no "target" object.
     */
    suspend fun changeTariff(baseUrl: String = savedBaseUrl(), tariffLinkId: Int, targetTariffId: Int): ApiResult<TariffChangeResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/tariffs/change.php",
            mapOf(
                "tariff_link_id" to tariffLinkId.toString(),
                "tariff_id" to targetTariffId.toString(),
                "confirm" to "1"
            )
        ) { json ->
            TariffChangeResult(
                message = json.optString("message"),
                target = json.optJSONObject("target")?.let { toTariffChangeOption(it) }
            )
        }
    }

    /**
     * Reuses toDashboardPhone for the echoed phone, which is null when the reply has no "phone"
     * object. message is empty when absent.
     */
    suspend fun updateProfilePhone(baseUrl: String = savedBaseUrl(), phone: String): ApiResult<ProfileUpdateResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/profile/phone.php",
            mapOf("phone" to phone)
        ) { json ->
            ProfileUpdateResult(
                message = json.optString("message"),
                phone = json.optJSONObject("phone")?.let { toDashboardPhone(it) }
            )
        }
    }

    /**
     * The email is sent as given. ProfileEmailParser turns the reply into the same
     * ProfileUpdateResult type as the phone change.
     */
    suspend fun updateProfileEmail(baseUrl: String = savedBaseUrl(), email: String): ApiResult<ProfileUpdateResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/profile/email.php",
            mapOf("email" to email),
            ProfileEmailParser
        )
    }

    /**
     * All three password fields are sent unchanged, and no local comparison is made.
     * ProfilePasswordParser maps the reply.
     */
    suspend fun changeProfilePassword(
        baseUrl: String = savedBaseUrl(),
        currentPassword: String,
        newPassword: String,
        newPasswordConfirm: String
    ): ApiResult<ProfileUpdateResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/profile/password.php",
            mapOf(
                "current_password" to currentPassword,
                "new_password" to newPassword,
                "new_password_confirm" to newPasswordConfirm
            ),
            ProfilePasswordParser
        )
    }

    /**
     * Adds device_id only when non-blank. For example, "" gives the bare path
     * api/profile/sessions.php, and "ab c" gives ?device_id=ab+c.
     */
    suspend fun profileSessions(baseUrl: String = savedBaseUrl(), currentDeviceId: String): ApiResult<ProfileSessionsResult> {
        val query = currentDeviceId.takeIf { it.isNotBlank() }?.let { "?device_id=${urlEncode(it)}" }.orEmpty()
        return requestJson("GET", baseUrl, "api/profile/sessions.php$query") { json -> toProfileSessionsResult(json) }
    }

    /**
     * Same endpoint as the GET, but with action=close_others. device_id is sent even when blank,
     * and the reply is mapped as a fresh session list.
     */
    suspend fun closeOtherProfileSessions(baseUrl: String = savedBaseUrl(), currentDeviceId: String): ApiResult<ProfileSessionsResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/profile/sessions.php",
            mapOf(
                "action" to "close_others",
                "device_id" to currentDeviceId
            )
        ) { json -> toProfileSessionsResult(json) }
    }

    /**
     * kind and closeId come from a ProfileSession built by toProfileSession, so both are the
     * reply's own strings, possibly empty.
     */
    suspend fun closeProfileSession(
        baseUrl: String = savedBaseUrl(),
        currentDeviceId: String,
        session: ProfileSession
    ): ApiResult<ProfileSessionsResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/profile/sessions.php",
            mapOf(
                "action" to "close_session",
                "device_id" to currentDeviceId,
                "kind" to session.kind,
                "close_id" to session.closeId
            )
        ) { json -> toProfileSessionsResult(json) }
    }

    /**
     * The parser is passed by name because there is no form map. A GET sends no body in any case.
     */
    suspend fun notificationCount(baseUrl: String = savedBaseUrl()): ApiResult<Int> {
        return requestJson("GET", baseUrl, "api/notifications/count.php", parser = UnreadCountParser)
    }

    /**
     * notificationQuery replaces unknown status or category values with "all" and clamps page and
     * limit. The reply must hold a "notifications" object.
     */
    suspend fun notifications(
        baseUrl: String = savedBaseUrl(),
        statusFilter: String = "all",
        category: String = "all",
        page: Int = 1,
        limit: Int = 30
    ): ApiResult<NotificationCenter> {
        return requestJson(
            "GET",
            baseUrl,
            "api/notifications/list.php?" + notificationQuery(statusFilter, category, page, limit)
        ) { json ->
            toNotificationCenter(json.optJSONObject("notifications") ?: throw IllegalStateException("Notifications are missing."))
        }
    }

    /**
     * Marks one notification with its id as decimal text. The reply yields the updated count and
     * the new unread count.
     */
    suspend fun markNotificationRead(baseUrl: String = savedBaseUrl(), notificationId: Int): ApiResult<NotificationMutationResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/notifications/read.php",
            mapOf("id" to notificationId.toString())
        ) { json -> toNotificationMutationResult(json) }
    }

    /**
     * Same endpoint as markNotificationRead but with all=1 instead of an id.
     */
    suspend fun markAllNotificationsRead(baseUrl: String = savedBaseUrl()): ApiResult<NotificationMutationResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/notifications/read.php",
            mapOf("all" to "1")
        ) { json -> toNotificationMutationResult(json) }
    }

    /**
     * Sends the id as decimal text. The reply is mapped exactly like the read calls.
     */
    suspend fun archiveNotification(baseUrl: String = savedBaseUrl(), notificationId: Int): ApiResult<NotificationMutationResult> {
        return requestJson(
            "POST",
            baseUrl,
            "api/notifications/archive.php",
            mapOf("id" to notificationId.toString())
        ) { json -> toNotificationMutationResult(json) }
    }

    /**
     * Primes the CSRF token when none is stored, then POSTs an empty form. LogoutResponseHandler
     * is given this client to build the Unit result.
     */
    suspend fun logout(baseUrl: String = savedBaseUrl()): ApiResult<Unit> {
        if (csrfToken().isBlank()) {
            val statusResult = status(baseUrl)
            if (statusResult is ApiResult.Failure) return statusResult
        }
        return requestJson("POST", baseUrl, "api/auth/logout.php", parser = LogoutResponseHandler(this))
    }

    /**
     * Shared request path for every call. It opens the connection, sends cookies and, for POST,
     * the CSRF header and form. It stores returned cookies and any csrf_token, then requires both
     * a 2xx status and ok:true before running parser. Each outcome is returned as an ApiResult,
     * and no exception leaves this method.
     */
    private suspend fun <T> requestJson(
        method: String,
        baseUrl: String,
        path: String,
        form: Map<String, String> = emptyMap(),
        parser: (JSONObject) -> T
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        // Setup phase. For POST the body is also written here, so a failure while sending the form
        // is caught by the two branches at the end of this block.
        val connection = try {
            val normalized = normalizeBaseUrl(baseUrl)
            // path is appended to the normalized address, which always ends in '/', so paths are
            // written without a leading slash.
            val endpoint = URL(normalized + path)
            (endpoint.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                // Turns off response caching, since replies depend on the session cookies.
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "ZTCabinetAndroid/1.0.1")
                // A Cookie header is added only when at least one stored cookie exists.
                cookieHeader().takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it) }
                // Only POST writes a body. GET calls carry their parameters in the path built by
                // the query helpers.
                if (method == "POST") {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                    // An empty form still writes a body: encodeForm of an empty map is "", so
                    // logout sends zero bytes.
                    csrfToken().takeIf { it.isNotBlank() }?.let { setRequestProperty("X-CSRF-Token", it) }
                    outputStream.use { stream ->
                        stream.write(encodeForm(form).toByteArray(StandardCharsets.UTF_8))
                    }
                }
            }
        } catch (e: IOException) {
            // Connection or write failures during setup are reported as offline with the shared
            // network message.
            return@withContext ApiResult.Failure(NETWORK_ERROR_MESSAGE, offline = true)
        } catch (e: Exception) {
            // Any other setup exception gets the address-check message and is not marked offline.
            return@withContext ApiResult.Failure("Проверьте адрес сервера.")
        }

        try {
            // Reading the status code completes the exchange if it has not happened yet, so
            // network errors from here on reach the IOException branch below.
            val status = connection.responseCode
            // Cookies are saved before the status check, so error replies can still set or clear
            // cookies.
            saveCookies(connection.headerFields)
            // For non-2xx statuses the body comes from errorStream, which may be null. readBody
            // then returns "".
            val source = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = readBody(source)
            // An empty body becomes an empty object, which has no ok flag and therefore fails
            // below with the default message. A body that is not a JSON object throws and lands in
            // the last catch.
            val json = if (body.isBlank()) org.json.JSONObject() else org.json.JSONObject(body)
            // The token is stored from any reply that carries one, including failed ones.
            json.optString("csrf_token").takeIf { it.isNotBlank() }?.let { saveCsrfToken(it) }

            // Both checks must pass. A 200 reply with {"ok":false,"message":"x","code":"c"} gives
            // Failure("x", 200, "c"). A 500 reply with ok:true still fails, with the fixed default
            // message when message is blank.
            if (status !in 200..299 || !json.optBoolean("ok", false)) {
                return@withContext ApiResult.Failure(
                    message = json.optString("message").ifBlank { "Запрос не выполнен." },
                    statusCode = status,
                    code = json.optString("code")
                )
            }
            // A parser that throws, as login and dashboardSummary do for missing or rejected data,
            // is turned into a Failure carrying its message by the catch below rather than passed
            // to the caller.
            ApiResult.Success(parser(json))
        } catch (e: IOException) {
            // Losing the connection while reading is reported the same way as a setup failure:
            // offline, with the shared message.
            ApiResult.Failure(NETWORK_ERROR_MESSAGE, offline = true)
        } catch (e: IllegalStateException) {
            // The text of the parser's IllegalStateException becomes the failure message. A null
            // message gives an empty string.
            ApiResult.Failure(e.message.orEmpty())
        } catch (e: Exception) {
            // Every other exception while parsing, including malformed JSON, gets one fixed
            // message, so the caller never sees the exception itself.
            ApiResult.Failure("Не удалось обработать ответ сервера.")
        } finally {
            // Runs on every path after setup, so each connection is released whether the call
            // succeeds or fails.
            connection.disconnect()
        }
    }

    /**
     * authenticated defaults to the reply's own flag, and to false when absent. Callers may pass a
     * different value to override it.
     */
    internal fun toAuthStatus(
        json: JSONObject,
        defaultAuthenticated: Boolean = json.optBoolean("authenticated", false)
    ): AuthStatus {
        // optString gives "" for a missing redirect, so the containment check below is then false.
        val redirect = json.optString("redirect")
        // A redirect to the convergent MTS page is reported as a blocked-access code.
        val code = json.optString("code")
            .ifBlank { if (redirect.contains(CONVERGENT_MTS_BLOCK_PATH, ignoreCase = true)) CONVERGENT_MTS_FORBIDDEN_CODE else "" }
        // Either flag is enough. A reply {"redirect":"/a/Convergent-MTS.php"} with no code gets
        // CONVERGENT_MTS_FORBIDDEN_CODE, because the match ignores case, and then accessBlocked is
        // true. A server-sent code equal to that constant blocks access the same way.
        val accessBlocked = json.optBoolean("access_blocked", false) ||
            code == CONVERGENT_MTS_FORBIDDEN_CODE
        return AuthStatus(
            authenticated = defaultAuthenticated,
            user = json.optJSONObject("user")?.let { toCabinetUser(it) },
            accessBlocked = accessBlocked,
            message = json.optString("message"),
            code = code
        )
    }

    /**
     * Returns null when login is blank, so a user object without a login makes AuthStatus.user
     * null. display_name falls back to the login, and a missing id becomes 0.
     */
    private fun toCabinetUser(json: JSONObject): CabinetUser? {
        val login = json.optString("login")
        if (login.isBlank()) return null
        return CabinetUser(
            id = json.optInt("id", 0),
            login = login,
            displayName = json.optString("display_name").ifBlank { login }
        )
    }

    /**
     * Unlike toCabinetUser, it never returns null: a blank login gives a user with empty login and
     * empty display name.
     */
    internal fun toPasswordRecoveryUser(json: JSONObject): PasswordRecoveryUser {
        val login = json.optString("login")
        return PasswordRecoveryUser(
            id = json.optInt("id", 0),
            login = login,
            contractNumber = json.optString("contract_number"),
            displayName = json.optString("display_name").ifBlank { login }
        )
    }

    /**
     * Each missing section is replaced by an empty object, so the nested mappers fill every field
     * with defaults instead of failing. accountNotice alone can be null: when absent, or when its
     * id is blank.
     */
    private fun toDashboardSummary(json: JSONObject): DashboardSummary {
        return DashboardSummary(
            contract = toDashboardContract(json.optJSONObject("contract").orEmpty()),
            services = toDashboardServices(json.optJSONObject("services").orEmpty()),
            finance = toDashboardFinance(json.optJSONObject("finance").orEmpty()),
            promisedPaymentEligibility = toDashboardPromisedPaymentEligibility(
                json.optJSONObject("promised_payment_eligibility").orEmpty()
            ),
            telephony = toDashboardTelephony(json.optJSONObject("telephony").orEmpty()),
            tickets = toDashboardTickets(json.optJSONObject("tickets").orEmpty()),
            accountNotice = json.optJSONObject("account_notice")?.let { toDashboardAccountNotice(it) },
            generatedAt = json.optString("generated_at")
        )
    }

    /**
     * A missing display_name falls back to login. A missing balance or credit becomes 0.0, and a
     * missing internet object gives an unblocked entry with empty status.
     */
    private fun toDashboardContract(json: JSONObject): DashboardContract {
        return DashboardContract(
            userId = json.optInt("user_id"),
            accountId = json.optInt("account_id"),
            contractNumber = json.optString("contract_number"),
            login = json.optString("login"),
            displayName = json.optString("display_name").ifBlank { json.optString("login") },
            clientType = json.optString("client_type"),
            actualAddress = json.optString("actual_address"),
            legalAddress = json.optString("legal_address"),
            phones = json.optJSONArray("phones").toList { toDashboardPhone(it) },
            email = json.optString("email"),
            connectDate = json.optNullableString("connect_date"),
            balance = json.optDouble("balance", 0.0),
            credit = json.optDouble("credit", 0.0),
            internet = toDashboardInternet(json.optJSONObject("internet").orEmpty())
        )
    }

    /**
     * Also used by updateProfilePhone. Both fields become "" when absent.
     */
    private fun toDashboardPhone(json: JSONObject): DashboardPhone {
        return DashboardPhone(
            type = json.optString("type"),
            value = json.optString("value")
        )
    }

    /**
     * blocked is false unless the reply sets it.
     */
    private fun toDashboardInternet(json: JSONObject): DashboardInternet {
        return DashboardInternet(
            blocked = json.optBoolean("blocked", false),
            status = json.optString("status"),
            label = json.optString("label")
        )
    }

    /**
     * counts is copied from the reply as is. It is not recomputed from the tariff and service
     * lists, so the two can differ.
     */
    private fun toDashboardServices(json: JSONObject): DashboardServices {
        return DashboardServices(
            tariffs = json.optJSONArray("tariffs").toList { toDashboardTariff(it) },
            periodicServices = json.optJSONArray("periodic_services").toList { toDashboardService(it) },
            monthlyTotal = json.optDouble("monthly_total", 0.0),
            counts = toDashboardServiceCounts(json.optJSONObject("counts").orEmpty())
        )
    }

    private fun toDashboardServiceCounts(json: JSONObject): DashboardServiceCounts {
        return DashboardServiceCounts(
            tariffs = json.optInt("tariffs"),
            periodicServices = json.optInt("periodic_services"),
            servicesTotal = json.optInt("services_total")
        )
    }

    /**
     * nextTariffId uses optNullableInt, so "no next tariff" is null and not 0, while tariffId
     * falls back to 0.
     */
    private fun toDashboardTariff(json: JSONObject): DashboardTariff {
        return DashboardTariff(
            tariffLinkId = json.optInt("tariff_link_id"),
            tariffId = json.optInt("tariff_id"),
            name = json.optString("name"),
            connectedFrom = json.optNullableString("connected_from"),
            nextTariffId = json.optNullableInt("next_tariff_id"),
            nextTariffName = json.optString("next_tariff_name"),
            services = json.optJSONArray("services").toList { toDashboardService(it) },
            monthlyTotal = json.optDouble("monthly_total", 0.0)
        )
    }

    /**
     * type is numeric here, and cost defaults to 0.0.
     */
    private fun toDashboardService(json: JSONObject): DashboardService {
        return DashboardService(
            serviceId = json.optInt("service_id"),
            name = json.optString("name"),
            type = json.optInt("type"),
            cost = json.optDouble("cost", 0.0)
        )
    }

    /**
     * Missing arrays give empty lists, and a missing promised_payment gives an inactive one with
     * amount 0.0.
     */
    private fun toDashboardFinance(json: JSONObject): DashboardFinance {
        return DashboardFinance(
            chart = json.optJSONArray("chart").toList { toDashboardFinanceMonth(it) },
            lastPayments = json.optJSONArray("last_payments").toList { toDashboardPayment(it) },
            recommendedPayment = json.optDouble("recommended_payment", 0.0),
            promisedPayment = toDashboardPromisedPayment(json.optJSONObject("promised_payment").orEmpty())
        )
    }

    /**
     * paymentsTotal tries payments_total, then total, then 0.0. For example, {"total":150} gives
     * 150.0, and a reply with neither gives 0.0.
     */
    private fun toDashboardFinanceMonth(json: JSONObject): DashboardFinanceMonth {
        return DashboardFinanceMonth(
            month = json.optString("month"),
            label = json.optString("label"),
            paymentsTotal = json.optDouble("payments_total", json.optDouble("total", 0.0)),
            expensesTotal = json.optDouble("expenses_total", 0.0),
            netTotal = json.optDouble("net_total", 0.0)
        )
    }

    /**
     * A blank or "null" date becomes null, and a missing amount becomes 0.0.
     */
    private fun toDashboardPayment(json: JSONObject): DashboardPayment {
        return DashboardPayment(
            amount = json.optDouble("amount", 0.0),
            date = json.optNullableString("date"),
            methodName = json.optString("method_name"),
            comment = json.optString("comment")
        )
    }

    /**
     * Inactive unless active is true. burnTime is null when blank or "null".
     */
    private fun toDashboardPromisedPayment(json: JSONObject): DashboardPromisedPayment {
        return DashboardPromisedPayment(
            active = json.optBoolean("active", false),
            amount = json.optDouble("amount", 0.0),
            burnTime = json.optNullableString("burn_time")
        )
    }

    /**
     * eligible defaults to false, so a missing section means the payment is not offered.
     */
    private fun toDashboardPromisedPaymentEligibility(json: JSONObject): DashboardPromisedPaymentEligibility {
        return DashboardPromisedPaymentEligibility(
            eligible = json.optBoolean("eligible", false),
            reason = json.optString("reason"),
            amount = json.optDouble("amount", 0.0)
        )
    }

    /**
     * Blank phone numbers are dropped by toStringList. billing is always present, with defaults
     * when the reply omits it.
     */
    private fun toDashboardTelephony(json: JSONObject): DashboardTelephony {
        return DashboardTelephony(
            available = json.optBoolean("available", false),
            hasTelephonyAccount = json.optBoolean("has_telephony_account", false),
            numbers = json.optJSONArray("numbers").toStringList(),
            callsTotal = json.optInt("calls_total"),
            minutesTotal = json.optInt("minutes_total"),
            costTotal = json.optDouble("cost_total", 0.0),
            directions = json.optJSONArray("directions").toList { toDashboardTelephonyDirection(it) },
            message = json.optString("message"),
            billing = toDashboardTelephonyBilling(json.optJSONObject("billing").orEmpty())
        )
    }

    /**
     * accountIds keeps only positive integers, so zeros and non-numeric entries disappear.
     */
    private fun toDashboardTelephonyBilling(json: JSONObject): DashboardTelephonyBilling {
        return DashboardTelephonyBilling(
            available = json.optBoolean("available", false),
            accountIds = json.optJSONArray("account_ids").toIntList(),
            balance = json.optDouble("balance", 0.0),
            credit = json.optDouble("credit", 0.0),
            status = json.optString("status"),
            label = json.optString("label"),
            blocked = json.optBoolean("blocked", false),
            disabled = json.optBoolean("disabled", false),
            monthlyTotal = json.optDouble("monthly_total", 0.0),
            tariffs = json.optJSONArray("tariffs").toList { toDashboardTelephonyTariff(it) },
            additionalServices = json.optJSONArray("additional_services").toList { toDashboardTelephonyService(it) },
            message = json.optString("message")
        )
    }

    /**
     * Same fields as toDashboardTariff, but its services map to the telephony service type.
     */
    private fun toDashboardTelephonyTariff(json: JSONObject): DashboardTelephonyTariff {
        return DashboardTelephonyTariff(
            tariffLinkId = json.optInt("tariff_link_id"),
            tariffId = json.optInt("tariff_id"),
            name = json.optString("name"),
            connectedFrom = json.optNullableString("connected_from"),
            nextTariffId = json.optNullableInt("next_tariff_id"),
            nextTariffName = json.optString("next_tariff_name"),
            services = json.optJSONArray("services").toList { toDashboardTelephonyService(it) },
            monthlyTotal = json.optDouble("monthly_total", 0.0)
        )
    }

    private fun toDashboardTelephonyService(json: JSONObject): DashboardTelephonyService {
        return DashboardTelephonyService(
            serviceId = json.optInt("service_id"),
            name = json.optString("name"),
            type = json.optInt("type"),
            cost = json.optDouble("cost", 0.0)
        )
    }

    /**
     * calls and minutes are integers defaulting to 0, and cost defaults to 0.0.
     */
    private fun toDashboardTelephonyDirection(json: JSONObject): DashboardTelephonyDirection {
        return DashboardTelephonyDirection(
            id = json.optInt("id"),
            name = json.optString("name"),
            calls = json.optInt("calls"),
            minutes = json.optInt("minutes"),
            cost = json.optDouble("cost", 0.0)
        )
    }

    /**
     * count6m is read from the key count_6m. Missing counts become 0.
     */
    private fun toDashboardTickets(json: JSONObject): DashboardTickets {
        return DashboardTickets(
            available = json.optBoolean("available", false),
            count6m = json.optInt("count_6m"),
            openCount = json.optInt("open_count"),
            openItems = json.optJSONArray("open_items").toList { toDashboardTicket(it) },
            message = json.optString("message")
        )
    }

    /**
     * The id is read as a string here, whereas toSupportTicket reads ticket ids as integers.
     */
    private fun toDashboardTicket(json: JSONObject): DashboardTicket {
        return DashboardTicket(
            id = json.optString("id"),
            date = json.optNullableString("date"),
            typeName = json.optString("type_name"),
            subtypeName = json.optString("subtype_name"),
            stateName = json.optString("state_name"),
            status = json.optString("status")
        )
    }

    /**
     * A notice whose id is blank is dropped as null rather than shown with empty text. Blank
     * paragraphs are removed.
     */
    private fun toDashboardAccountNotice(json: JSONObject): DashboardAccountNotice? {
        val id = json.optString("id")
        if (id.isBlank()) return null
        return DashboardAccountNotice(
            id = id,
            type = json.optString("type"),
            title = json.optString("title"),
            paragraphs = json.optJSONArray("paragraphs").toStringList(),
            primaryLabel = json.optString("primary_label"),
            primaryUrl = json.optString("primary_url"),
            imageUrl = json.optString("image_url")
        )
    }

    /**
     * Version fields fall back to the values appVersionStatus sends. With an empty reply, current,
     * minimum and latest codes all equal 2, and both update flags are false.
     */
    private fun toAppVersionStatus(json: JSONObject): AppVersionStatus {
        return AppVersionStatus(
            currentVersionCode = json.optInt("current_version_code", 2),
            currentVersionName = json.optString("current_version_name").ifBlank { "1.0.1" },
            minVersionCode = json.optInt("min_version_code", 2),
            latestVersionCode = json.optInt("latest_version_code", 2),
            latestVersionName = json.optString("latest_version_name"),
            updateRequired = json.optBoolean("update_required", false),
            updateAvailable = json.optBoolean("update_available", false),
            mode = AppUpdateMode.fromApi(json.optString("mode")),
            title = json.optString("title"),
            message = json.optString("message"),
            storeUrl = json.optString("store_url"),
            playUpdateType = json.optString("play_update_type")
        )
    }

    /**
     * rows and methods become empty lists when missing. contract and summary get default-filled
     * objects.
     */
    private fun toPaymentsHistory(json: JSONObject): PaymentsHistory {
        return PaymentsHistory(
            contract = toHistoryContract(json.optJSONObject("contract").orEmpty()),
            rows = json.optJSONArray("rows").toList { toPaymentHistoryRow(it) },
            summary = toPaymentsHistorySummary(json.optJSONObject("summary").orEmpty()),
            generatedAt = json.optString("generated_at"),
            methods = json.optJSONArray("methods").toList { toHistoryFilterOption(it) }
        )
    }

    /**
     * isCanceled defaults to false. Both dates and burnTime are null when blank or "null".
     */
    private fun toPaymentHistoryRow(json: JSONObject): PaymentHistoryRow {
        return PaymentHistoryRow(
            id = json.optInt("id"),
            amount = json.optDouble("amount", 0.0),
            date = json.optNullableString("date"),
            actualDate = json.optNullableString("actual_date"),
            externalNumber = json.optString("external_number"),
            methodId = json.optInt("method_id"),
            methodName = json.optString("method_name"),
            comment = json.optString("comment"),
            isCanceled = json.optBoolean("is_canceled", false),
            status = json.optString("status"),
            statusLabel = json.optString("status_label"),
            burnTime = json.optNullableString("burn_time")
        )
    }

    /**
     * Paging falls back to page 1 of 1 with limit 100. shownCount falls back to total_count, so
     * {"total_count":7} gives shownCount 7.
     */
    private fun toPaymentsHistorySummary(json: JSONObject): PaymentsHistorySummary {
        return PaymentsHistorySummary(
            totalCount = json.optInt("total_count"),
            totalPages = json.optInt("total_pages", 1),
            page = json.optInt("page", 1),
            limit = json.optInt("limit", 100),
            totalAmount = json.optDouble("total_amount", 0.0),
            positiveAmount = json.optDouble("positive_amount", 0.0),
            negativeAmount = json.optDouble("negative_amount", 0.0),
            shownCount = json.optInt("shown_count", json.optInt("total_count")),
            hasMore = json.optBoolean("has_more", false),
            isLimited = json.optBoolean("is_limited", false)
        )
    }

    /**
     * The same structure as toPaymentsHistory, with filter options read from "types" instead of
     * "methods".
     */
    private fun toExpensesHistory(json: JSONObject): ExpensesHistory {
        return ExpensesHistory(
            contract = toHistoryContract(json.optJSONObject("contract").orEmpty()),
            rows = json.optJSONArray("rows").toList { toExpenseHistoryRow(it) },
            summary = toExpensesHistorySummary(json.optJSONObject("summary").orEmpty()),
            generatedAt = json.optString("generated_at"),
            types = json.optJSONArray("types").toList { toHistoryFilterOption(it) }
        )
    }

    /**
     * Each row carries its own source and row_key strings. The numeric ids fall back to 0.
     */
    private fun toExpenseHistoryRow(json: JSONObject): ExpenseHistoryRow {
        return ExpenseHistoryRow(
            id = json.optInt("id"),
            source = json.optString("source"),
            rowKey = json.optString("row_key"),
            date = json.optNullableString("date"),
            amount = json.optDouble("amount", 0.0),
            amountWithoutTax = json.optDouble("amount_without_tax", 0.0),
            serviceId = json.optInt("service_id"),
            serviceName = json.optString("service_name"),
            type = json.optString("type"),
            typeLabel = json.optString("type_label"),
            tariffName = json.optString("tariff_name"),
            slinkId = json.optInt("slink_id")
        )
    }

    /**
     * Same paging fallbacks as the payments summary. shownCount again falls back to total_count.
     */
    private fun toExpensesHistorySummary(json: JSONObject): ExpensesHistorySummary {
        return ExpensesHistorySummary(
            totalCount = json.optInt("total_count"),
            totalPages = json.optInt("total_pages", 1),
            page = json.optInt("page", 1),
            limit = json.optInt("limit", 100),
            totalAmount = json.optDouble("total_amount", 0.0),
            averageAmount = json.optDouble("average_amount", 0.0),
            servicesCount = json.optInt("services_count"),
            periodicAmount = json.optDouble("periodic_amount", 0.0),
            oneTimeAmount = json.optDouble("one_time_amount", 0.0),
            shownCount = json.optInt("shown_count", json.optInt("total_count")),
            hasMore = json.optBoolean("has_more", false),
            isLimited = json.optBoolean("is_limited", false)
        )
    }

    /**
     * Shared by payment methods and expense types. The id is kept as a string.
     */
    private fun toHistoryFilterOption(json: JSONObject): HistoryFilterOption {
        return HistoryFilterOption(
            id = json.optString("id"),
            name = json.optString("name")
        )
    }

    /**
     * available is false unless the reply sets it. Each nested part gets defaults when missing.
     */
    private fun toSupportTickets(json: JSONObject): SupportTickets {
        return SupportTickets(
            available = json.optBoolean("available", false),
            items = json.optJSONArray("items").toList { toSupportTicket(it) },
            summary = toSupportSummary(json.optJSONObject("summary").orEmpty()),
            pagination = toSupportPagination(json.optJSONObject("pagination").orEmpty()),
            filters = toSupportFilters(json.optJSONObject("filters").orEmpty()),
            metadata = toSupportMetadata(json.optJSONObject("metadata").orEmpty()),
            message = json.optString("message")
        )
    }

    /**
     * Ticket ids are integers here. isOpen and isCompleted both default to false, so an empty
     * object is neither open nor completed.
     */
    private fun toSupportTicket(json: JSONObject): SupportTicket {
        return SupportTicket(
            id = json.optInt("id"),
            clientId = json.optInt("client_id"),
            date = json.optNullableString("date"),
            description = json.optString("description"),
            typeId = json.optInt("type_id"),
            typeName = json.optString("type_name"),
            subtypeId = json.optInt("subtype_id"),
            subtypeName = json.optString("subtype_name"),
            stateId = json.optInt("state_id"),
            stateName = json.optString("state_name"),
            priorityId = json.optInt("priority_id"),
            isOpen = json.optBoolean("is_open", false),
            isCompleted = json.optBoolean("is_completed", false),
            actions = json.optJSONArray("actions").toList { toSupportAction(it) }
        )
    }

    /**
     * A missing action list on a ticket becomes an empty list in toSupportTicket.
     */
    private fun toSupportAction(json: JSONObject): SupportAction {
        return SupportAction(
            id = json.optInt("id"),
            date = json.optNullableString("date"),
            description = json.optString("description"),
            ownerId = json.optInt("owner_id"),
            typeId = json.optInt("type_id"),
            typeName = json.optString("type_name")
        )
    }

    /**
     * All counts default to 0.
     */
    private fun toSupportSummary(json: JSONObject): SupportSummary {
        return SupportSummary(
            total = json.optInt("total"),
            open = json.optInt("open"),
            completed = json.optInt("completed"),
            visibleActions = json.optInt("visible_actions")
        )
    }

    /**
     * The defaults match supportQuery's defaults of page 1 and limit 10.
     */
    private fun toSupportPagination(json: JSONObject): SupportPagination {
        return SupportPagination(
            page = json.optInt("page", 1),
            pages = json.optInt("pages", 1),
            limit = json.optInt("limit", 10)
        )
    }

    /**
     * Echoes the filters the server applied. Missing strings become "".
     */
    private fun toSupportFilters(json: JSONObject): SupportFilters {
        return SupportFilters(
            dateFrom = json.optString("date_from"),
            dateTo = json.optString("date_to"),
            status = json.optString("status"),
            search = json.optString("search"),
            limit = json.optInt("limit", 10),
            page = json.optInt("page", 1)
        )
    }

    /**
     * Types and states use the same id and name shape.
     */
    private fun toSupportMetadata(json: JSONObject): SupportMetadata {
        return SupportMetadata(
            types = json.optJSONArray("types").toList { toSupportOption(it) },
            states = json.optJSONArray("states").toList { toSupportOption(it) }
        )
    }

    private fun toSupportOption(json: JSONObject): SupportOption {
        return SupportOption(
            id = json.optInt("id"),
            name = json.optString("name")
        )
    }

    /**
     * Shared by payments and expenses history. Missing values become 0 or "".
     */
    private fun toHistoryContract(json: JSONObject): HistoryContract {
        return HistoryContract(
            accountId = json.optInt("account_id"),
            contractNumber = json.optString("contract_number"),
            displayName = json.optString("display_name"),
            login = json.optString("login")
        )
    }

    /**
     * current is null when absent, while options falls back to an empty list.
     */
    private fun toTariffChangeOptions(json: JSONObject): TariffChangeOptions {
        return TariffChangeOptions(
            available = json.optBoolean("available", false),
            message = json.optString("message"),
            current = json.optJSONObject("current")?.let { toTariffChangeCurrent(it) },
            options = json.optJSONArray("options").toList { toTariffChangeOption(it) }
        )
    }

    /**
     * nextTariffId is null when missing or JSON null. linkDate is null when blank.
     */
    private fun toTariffChangeCurrent(json: JSONObject): TariffChangeCurrent {
        return TariffChangeCurrent(
            userId = json.optInt("user_id"),
            accountId = json.optInt("account_id"),
            tariffLinkId = json.optInt("tariff_link_id"),
            tariffId = json.optInt("tariff_id"),
            nextTariffId = json.optNullableInt("next_tariff_id"),
            discountPeriodId = json.optInt("discount_period_id"),
            linkDate = json.optNullableString("link_date"),
            name = json.optString("name"),
            nextName = json.optString("next_name")
        )
    }

    /**
     * amountRaw keeps the server's text next to the parsed amount, which defaults to 0.0.
     */
    private fun toTariffChangeOption(json: JSONObject): TariffChangeOption {
        return TariffChangeOption(
            ruleId = json.optInt("rule_id"),
            tariffId = json.optInt("tariff_id"),
            name = json.optString("name"),
            speed = json.optString("speed"),
            amount = json.optDouble("amount", 0.0),
            amountRaw = json.optString("amount_raw"),
            traffic = json.optString("traffic"),
            overloadAmount = json.optDouble("overload_amount", 0.0),
            type = json.optInt("type"),
            sector = json.optInt("sector")
        )
    }

    /**
     * Sessions sit one level down under "sessions". A missing object gives two empty lists, and
     * the closed counts default to 0. Shared by the list call and both close actions.
     */
    private fun toProfileSessionsResult(json: JSONObject): ProfileSessionsResult {
        val sessions = json.optJSONObject("sessions").orEmpty()
        return ProfileSessionsResult(
            webSessions = sessions.optJSONArray("web").toList { toProfileSession(it) },
            mobileSessions = sessions.optJSONArray("mobile").toList { toProfileSession(it) },
            message = json.optString("message"),
            closedWebCount = json.optInt("closed_web", 0),
            closedMobileCount = json.optInt("closed_mobile", 0)
        )
    }

    /**
     * Timestamps stay raw strings. current is false unless the reply marks the session.
     */
    private fun toProfileSession(json: JSONObject): ProfileSession {
        return ProfileSession(
            id = json.optString("id"),
            closeId = json.optString("close_id"),
            kind = json.optString("kind"),
            title = json.optString("title"),
            device = json.optString("device"),
            ip = json.optString("ip"),
            userAgent = json.optString("user_agent"),
            createdAt = json.optString("created_at"),
            lastSeenAt = json.optString("last_seen_at"),
            expiresAt = json.optString("expires_at"),
            current = json.optBoolean("current", false)
        )
    }

    /**
     * unread_count defaults to 0, and missing filters or pagination get their defaults.
     */
    private fun toNotificationCenter(json: JSONObject): NotificationCenter {
        return NotificationCenter(
            items = json.optJSONArray("items").toList { toCabinetNotification(it) },
            unreadCount = json.optInt("unread_count", 0),
            filters = toNotificationFilters(json.optJSONObject("filters").orEmpty()),
            pagination = toNotificationPagination(json.optJSONObject("pagination").orEmpty()),
            generatedAt = json.optString("generated_at")
        )
    }

    /**
     * Timestamps are raw strings, with "" when absent. read and archived default to false, and
     * action is always present.
     */
    private fun toCabinetNotification(json: JSONObject): CabinetNotification {
        return CabinetNotification(
            id = json.optInt("id"),
            category = json.optString("category"),
            severity = json.optString("severity"),
            source = json.optString("source"),
            eventType = json.optString("event_type"),
            title = json.optString("title"),
            body = json.optString("body"),
            createdAt = json.optString("created_at"),
            happenedAt = json.optString("happened_at"),
            readAt = json.optString("read_at"),
            archivedAt = json.optString("archived_at"),
            expiresAt = json.optString("expires_at"),
            read = json.optBoolean("read", false),
            archived = json.optBoolean("archived", false),
            action = toNotificationAction(json.optJSONObject("action").orEmpty())
        )
    }

    /**
     * type is "none" when the action object or its type key is missing.
     */
    private fun toNotificationAction(json: JSONObject): NotificationAction {
        return NotificationAction(type = json.optString("type", "none"))
    }

    /**
     * The defaults match notificationQuery's defaults of all, all, page 1, limit 30.
     */
    private fun toNotificationFilters(json: JSONObject): NotificationFilters {
        return NotificationFilters(
            status = json.optString("status", "all"),
            category = json.optString("category", "all"),
            page = json.optInt("page", 1),
            limit = json.optInt("limit", 30)
        )
    }

    /**
     * Falls back to page 1 of 1 with 30 per page and no more pages.
     */
    private fun toNotificationPagination(json: JSONObject): NotificationPagination {
        return NotificationPagination(
            page = json.optInt("page", 1),
            limit = json.optInt("limit", 30),
            totalCount = json.optInt("total_count", 0),
            totalPages = json.optInt("total_pages", 1),
            hasMore = json.optBoolean("has_more", false)
        )
    }

    /**
     * Both counts default to 0.
     */
    private fun toNotificationMutationResult(json: JSONObject): NotificationMutationResult {
        return NotificationMutationResult(
            updated = json.optInt("updated", 0),
            unreadCount = json.optInt("unread_count", 0)
        )
    }

    /**
     * Missing, blank and literal "null" values all become null. "x" stays "x", and "  " becomes
     * null.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        val value = optString(key)
        return value.takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * Null for a missing key or JSON null. Otherwise optInt, which gives 0 for text that is not a
     * number.
     */
    private fun JSONObject.optNullableInt(key: String): Int? {
        return if (has(key) && !isNull(key)) optInt(key) else null
    }

    /**
     * Internal wrapper around the private extension, so code outside this class can map a nullable
     * array the same way.
     */
    internal fun <T : Any> toList(array: JSONArray?, mapper: (JSONObject) -> T): List<T> = array.toList(mapper)

    /**
     * A null array gives an empty list. Elements that are not objects are skipped, so [{..}, 5,
     * null, {..}] maps two items.
     */
    private fun <T : Any> JSONArray?.toList(mapper: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index ->
            optJSONObject(index)?.let(mapper)
        }
    }

    private fun JSONArray?.toIntList(): List<Int> {
        if (this == null) return emptyList()
        // Non-numeric entries read as 0 and are filtered out together with zero and negative ids.
        // [3, "x", 0, -1, 7] becomes [3, 7].
        return (0 until length()).map { index -> optInt(index) }.filter { it > 0 }
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        // Blank entries are dropped, so ["a", "", " "] becomes ["a"].
        return (0 until length()).mapNotNull { index ->
            optString(index).takeIf { it.isNotBlank() }
        }
    }

    /**
     * Lets the nested mappers accept a missing object and still build a default-filled value.
     */
    private fun JSONObject?.orEmpty(): JSONObject = this ?: JSONObject()

    // The cabinet server address is fixed; the passed address is not used.
    private fun normalizeBaseUrl(baseUrl: String): String {
        // The trim and the checks below run on the fixed BuildConfig address. With it, the result
        // is that same address, already ending in '/'.
        var value = BuildConfig.DEFAULT_API_BASE_URL.trim()
        // A blank configured address is returned as it stands, without the scheme or trailing
        // slash added below.
        if (value.isBlank()) return BuildConfig.DEFAULT_API_BASE_URL
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            value = "http://$value"
        }
        // Ensures the trailing slash that requestJson relies on when it appends paths.
        if (!value.endsWith("/")) {
            value += "/"
        }
        return value
    }

    /**
     * mapOf keeps insertion order, so fields go out in the order written. {"login":"a
     * b","password":"x&y"} becomes login=a+b&password=x%26y.
     */
    private fun encodeForm(values: Map<String, String>): String {
        return values.entries.joinToString("&") { (key, value) ->
            urlEncode(key) + "=" + urlEncode(value)
        }
    }

    private fun paymentsHistoryQuery(
        dateFrom: String?,
        dateTo: String?,
        page: Int,
        limit: Int,
        methodFilter: String,
        statusFilter: String,
        search: String,
        amountMin: String,
        amountMax: String
    ): String {
        // A linked map keeps insertion order, so the query always starts with sort, direction,
        // page, limit, status.
        val values = linkedMapOf<String, String>()
        values["sort"] = "date"
        values["direction"] = "desc"
        values["page"] = page.coerceAtLeast(1).toString()
        // The limit is forced into 10..100: 5 becomes 10 and 500 becomes 100. The page is at least
        // 1.
        values["limit"] = limit.coerceIn(10, 100).toString()
        // Only "all" and "canceled" pass through. Anything else, including "", becomes "active".
        values["status"] = when (statusFilter) {
            "all", "canceled" -> statusFilter
            else -> "active"
        }
        // The optional filters are added only when non-blank. page 0, limit 500 and status "x"
        // with no filters gives sort=date&direction=desc&page=1&limit=100&status=active.
        dateFrom?.takeIf { it.isNotBlank() }?.let { values["date_from"] = it }
        dateTo?.takeIf { it.isNotBlank() }?.let { values["date_to"] = it }
        if (methodFilter.isNotBlank()) values["method"] = methodFilter
        if (search.isNotBlank()) values["search"] = search
        if (amountMin.isNotBlank()) values["amount_min"] = amountMin
        if (amountMax.isNotBlank()) values["amount_max"] = amountMax

        return values.entries.joinToString("&") { (key, value) ->
            urlEncode(key) + "=" + urlEncode(value)
        }
    }

    private fun expensesHistoryQuery(
        dateFrom: String?,
        dateTo: String?,
        page: Int,
        limit: Int,
        type: String,
        search: String,
        amountMin: String,
        amountMax: String
    ): String {
        val values = linkedMapOf<String, String>()
        values["sort"] = "date"
        values["direction"] = "desc"
        values["page"] = page.coerceAtLeast(1).toString()
        values["limit"] = limit.coerceIn(10, 100).toString()
        // Only "other", "periodic" and "one_time" pass through. Any other value, including "", is
        // sent as "all".
        values["type"] = when (type) {
            "other", "periodic", "one_time" -> type
            else -> "all"
        }
        dateFrom?.takeIf { it.isNotBlank() }?.let { values["date_from"] = it }
        dateTo?.takeIf { it.isNotBlank() }?.let { values["date_to"] = it }
        if (search.isNotBlank()) values["search"] = search
        if (amountMin.isNotBlank()) values["amount_min"] = amountMin
        if (amountMax.isNotBlank()) values["amount_max"] = amountMax

        return values.entries.joinToString("&") { (key, value) ->
            urlEncode(key) + "=" + urlEncode(value)
        }
    }

    private fun supportQuery(
        dateFrom: String?,
        dateTo: String?,
        statusFilter: String,
        search: String,
        page: Int,
        limit: Int
    ): String {
        val values = linkedMapOf<String, String>()
        // Only "open" and "completed" pass through, and every other value is sent as "all".
        values["status"] = when (statusFilter) {
            "open", "completed" -> statusFilter
            else -> "all"
        }
        // search is always sent, even when empty, giving search= in the query, unlike the history
        // queries that omit blank filters.
        values["search"] = search
        values["page"] = page.coerceAtLeast(1).toString()
        // The range here is 5..50, so the default 10 passes and 100 becomes 50.
        values["limit"] = limit.coerceIn(5, 50).toString()
        dateFrom?.takeIf { it.isNotBlank() }?.let { values["date_from"] = it }
        dateTo?.takeIf { it.isNotBlank() }?.let { values["date_to"] = it }

        return values.entries.joinToString("&") { (key, value) ->
            urlEncode(key) + "=" + urlEncode(value)
        }
    }

    private fun notificationQuery(
        statusFilter: String,
        category: String,
        page: Int,
        limit: Int
    ): String {
        val values = linkedMapOf<String, String>()
        // Status and category are each limited to their listed values. Unknown input falls back to
        // "all" rather than reaching the server.
        values["status"] = when (statusFilter) {
            "unread", "read", "archived" -> statusFilter
            else -> "all"
        }
        values["category"] = when (category) {
            "support", "system", "finance", "security", "service" -> category
            else -> "all"
        }
        values["page"] = page.coerceAtLeast(1).toString()
        // 30 passes unchanged. 0 becomes 10 and 1000 becomes 100.
        values["limit"] = limit.coerceIn(10, 100).toString()

        return values.entries.joinToString("&") { (key, value) ->
            urlEncode(key) + "=" + urlEncode(value)
        }
    }

    private fun urlEncode(value: String): String {
        // Form-style encoding in UTF-8: a space becomes "+" and "&" becomes "%26".
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    }

    /**
     * A null stream, as errorStream can be, gives "". The body is always decoded as UTF-8, and
     * both stream and reader are closed after reading.
     */
    private fun readBody(stream: InputStream?): String {
        if (stream == null) return ""
        return stream.use { input ->
            BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).use { reader ->
                reader.readText()
            }
        }
    }

    /**
     * Merges the reply's Set-Cookie values into the stored map. A cookie the reply does not
     * mention keeps its old value.
     */
    private fun saveCookies(headers: Map<String?, List<String>>) {
        val cookies = cookieMap().toMutableMap()
        // The header name is matched without regard to case. The map from HttpURLConnection can
        // hold a null key for the status line, which the safe call skips.
        val setCookies = headers.entries
            .filter { (key, _) -> key?.lowercase(Locale.US) == "set-cookie" }
            .flatMap { it.value }
        setCookies.mapNotNull { setCookie ->
            val pair = setCookie.substringBefore(";")
            // Entries without '=' are ignored.
            pair.takeIf { it.contains("=") }
        }.forEach { pair ->
            val name = pair.substringBefore("=").trim()
            // The value is everything after the first '=', so "t=a=b" stores t as "a=b".
            val value = pair.substringAfter("=").trim()
            // A blank value removes the cookie, so "sid=; Max-Age=0" deletes sid.
            if (value.isBlank()) {
                cookies.remove(name)
            } else {
                cookies[name] = value
            }
        }
        // The whole map is written back on every reply, even when nothing changed.
        preferences.edit().putString(KEY_COOKIES, JSONObject(cookies).toString()).apply()
    }

    /**
     * Gives "" when no cookies are stored, and requestJson then sends no Cookie header.
     * CookieEntryFormatter formats each entry, and "; " separates them.
     */
    private fun cookieHeader(): String {
        return cookieMap().entries.joinToString("; ", transform = CookieEntryFormatter)
    }

    /**
     * Stored text that does not parse as JSON is treated as no cookies at all, so one bad write
     * does not break later requests.
     */
    private fun cookieMap(): MutableMap<String, String> {
        val raw = preferences.getString(KEY_COOKIES, "").orEmpty()
        if (raw.isBlank()) return mutableMapOf()
        return try {
            val json = JSONObject(raw)
            json.keys().asSequence().associateWith { key -> json.optString(key) }.toMutableMap()
        } catch (e: Exception) {
            mutableMapOf()
        }
    }

    /**
     * Gives "" when no token is stored. Callers test for blank to decide on priming or on sending
     * the header.
     */
    private fun csrfToken(): String = preferences.getString(KEY_CSRF, "").orEmpty()

    /**
     * apply writes to disk in the background, but the new value is visible at once to the next
     * read, so the priming status call's token is there for the POST that follows.
     */
    private fun saveCsrfToken(token: String) {
        preferences.edit().putString(KEY_CSRF, token).apply()
    }

    /**
     * Removes cookies and token together. The stored address stays, so savedBaseUrl does not clear
     * anything again.
     */
    internal fun clearSession() {
        preferences.edit()
            .remove(KEY_COOKIES)
            .remove(KEY_CSRF)
            .apply()
    }

    private companion object {
        const val KEY_BASE_URL = "base_url"
        const val KEY_COOKIES = "cookies"
        const val KEY_CSRF = "csrf"
        /**
         * Used for both connect and read, so one slow request can take about 30 seconds for each
         * phase.
         */
        const val TIMEOUT_MS = 30_000
        /**
         * toAuthStatus matches this against the redirect text without regard to case.
         */
        const val CONVERGENT_MTS_BLOCK_PATH = "convergent-mts.php"
        /**
         * Set as the code when the redirect matches, and treated as blocked access whether the
         * server or the redirect check supplied it.
         */
        const val CONVERGENT_MTS_FORBIDDEN_CODE = "convergent_mts_forbidden"
        /**
         * Shown for every IOException, together with the offline flag on the Failure.
         */
        const val NETWORK_ERROR_MESSAGE = "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз."
    }
}
