/*
 * Renders each listed preview and sample composable in turn inside one composition, so any of them
 * that throws while composing or laying out fails the test.
 */
package su.synorix.els.lk

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreviewsTest {
    // The app's manifest has no ComponentActivity, the host createComposeRule starts; it is
    // registered with the package manager before the compose rule launches it.
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
                name = ComponentActivity::class.java.name
                packageName = app.packageName
            })
        }
    }

    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * The samples are composable values already, while the preview functions are wrapped in
     * lambdas so that both kinds fit one list.
     */
    private val previews: List<@Composable () -> Unit> = listOf(
        { LoginPreview() }, { PinSetupPreview() }, { PinUnlockPreview() }, { PayFormPreview() }, { PaymentHistoryPreview() },
        { SupportPreview() }, { ExpensesHistoryPreview() }, { ProfilePreview() }, { PromisedPaymentDialogPreview() },
        { TariffChangeDialogPreview() }, { CabinetPreview() }, { NotificationsPreview() },
        CabinetAppSample.preview, NotificationsScreenSample.preview, PinSetupScreenSample.preview, UnlockScreenSample.preview,
        PaymentsScreenSample.preview, PaymentHistoryScreenSample.preview, PromisedPaymentCardSample.preview,
    )

    @Test
    fun everyPreviewRenders() {
        // Changing this state recomposes the same content with the next preview; the compose test
        // rule allows setContent only once per test.
        var index by mutableIntStateOf(0)
        rule.setContent { previews[index]() }
        previews.indices.forEach { i ->
            rule.runOnIdle { index = i }
            // Lets the newly selected preview compose and settle before the next index is set.
            rule.waitForIdle()
        }
    }
}
