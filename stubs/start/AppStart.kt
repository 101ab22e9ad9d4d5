/*
 * The start: Robolectric stands in for the Android device (the host). It starts the portal
 * stand-in on 127.0.0.1 (the address of -Dlk.api.base.url) and the key store stand-in, launches
 * MainActivity as a launcher tap does, then saves a picture of the window to target/start.png and
 * prints the texts on screen. Run: mvn -B -q test -Dtest=AppStart (README).
 */
package su.synorix.els.lk.stubs.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import keystore.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import su.synorix.els.lk.MainActivity
import su.synorix.els.lk.stubs.portal.PortalStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private lateinit var portal: PortalStandIn

    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStandIn.install()
            portal = PortalStandIn.start()
        }

        override fun after() = portal.stop()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher("has text") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
            .filter { it.isNotBlank() }

    @Test
    fun start() {
        // The session check runs first; the start waits for the screen it routes to.
        runCatching { rule.waitUntil(15_000) { "Войти" in texts() } }
        rule.waitForIdle()
        val window = rule.activity.window.decorView
        val picture = Bitmap.createBitmap(window.width.coerceAtLeast(1), window.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File("target/start.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window: ${file.absolutePath} (${picture.width}x${picture.height})")
        println("Texts on screen:")
        texts().forEach { println("  $it") }
    }
}
