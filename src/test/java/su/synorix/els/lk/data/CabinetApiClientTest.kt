package su.synorix.els.lk.data

import android.content.Context
import keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import su.synorix.els.lk.stubs.portal.PortalStandIn

@RunWith(RobolectricTestRunner::class)
class CabinetApiClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val client = CabinetApiClient(context)
    private var portal: PortalStandIn? = null

    private fun startPortal() = PortalStandIn.start().also { portal = it }

    @After
    fun stopPortal() {
        portal?.stop()
    }

    /**
     * A result of the other variant throws ClassCastException, which fails the test.
     */
    private fun failure(result: ApiResult<*>) = result as ApiResult.Failure

    private fun <T> success(result: ApiResult<T>) = (result as ApiResult.Success).value

    @Test
    fun successNeedsTwoHundredAndOk() = runBlocking {
        val portal = startPortal()
        assertEquals(false, success(client.status()).authenticated)
        portal.failNext("api/auth/status.php", 200, "Ответ без ok")
        failure(client.status()).let { assertEquals(200, it.statusCode); assertEquals("Ответ без ok", it.message) }
        portal.failNext("api/auth/status.php", 500, "Сбой")
        failure(client.status()).let { assertEquals(500, it.statusCode); assertEquals("Сбой", it.message) }
    }

    @Test
    fun unauthorizedAndCsrfStatusCodesAreCarried() = runBlocking {
        startPortal()
        failure(client.dashboardSummary()).let { assertEquals(401, it.statusCode); assertEquals("unauthorized", it.code) }
        client.savedBaseUrl()
        context.getSharedPreferences("zt_cabinet_api", Context.MODE_PRIVATE).edit().putString("csrf", "stale").commit()
        failure(client.login("", PortalStandIn.DEMO_LOGIN, PortalStandIn.DEMO_PASSWORD)).let {
            assertEquals(419, it.statusCode)
            assertEquals("csrf", it.code)
        }
    }

    @Test
    fun refusedConnectionIsOffline() = runBlocking {
        // No portal is started here, so the port refuses the connection; portal stays null and the
        // @After hook stops nothing.
        val result = failure(client.status())
        assertTrue(result.offline && result.isNetworkError)
        assertEquals(0, result.statusCode)
    }

    @Test
    fun cookiesAndCsrfAreKeptAndSent() = runBlocking {
        startPortal()
        val status = success(client.login("", PortalStandIn.DEMO_LOGIN, PortalStandIn.DEMO_PASSWORD))
        assertEquals(PortalStandIn.DEMO_LOGIN, status.user?.login)
        assertEquals(PortalStandIn.DEMO_CONTRACT, success(client.dashboardSummary()).contract.contractNumber)
        success(client.markAllNotificationsRead())
        success(client.logout())
        // Logout clears the session's login, so the same cookie now gets 401.
        assertEquals(401, failure(client.dashboardSummary()).statusCode)
    }

    @Test
    fun rejectedLoginCarriesThePortalMessage() = runBlocking {
        startPortal()
        failure(client.login("", PortalStandIn.DEMO_LOGIN, "wrong-password")).let {
            assertEquals("Неверный логин или пароль.", it.message)
            assertEquals(401, it.statusCode)
        }
    }

    @Test
    fun mobileSessionSurvivesTheStoreAndRefreshes() = runBlocking {
        startPortal()
        AndroidKeyStoreStandIn.install()
        val store = MobileTokenStore(context)
        val baseUrl = client.savedBaseUrl()
        val user = success(client.login(baseUrl, PortalStandIn.DEMO_LOGIN, PortalStandIn.DEMO_PASSWORD)).user!!
        val registration = success(client.registerMobileDevice(baseUrl, store.deviceId(), store.deviceName()))
        store.saveSession(baseUrl, user, registration)
        val saved = store.session(baseUrl)!!
        assertEquals(registration.refreshToken, saved.refreshToken)
        assertEquals(store.deviceId(), saved.deviceId)
        client.clearLocalSession()
        // refresh.php needs no CSRF token and no signed-in session, only a known device id with
        // its refresh token, and then signs a session in for that device's login.
        assertTrue(success(client.refreshMobileSession(baseUrl, saved.deviceId, saved.refreshToken)).authenticated)
        store.clearSession()
        assertNull(store.session(baseUrl))
    }
}
