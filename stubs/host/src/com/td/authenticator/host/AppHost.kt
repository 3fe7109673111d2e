// Stand-in for the device that hosts the app: run by build/start.sh (never by the test suite, whose
// classes end in "Test"). Under Robolectric it puts the device's stand-ins in place (the
// AndroidKeyStore provider, the account-status server on this machine), starts the app from the
// launcher intent, or with an otpauth:// link as the intent's data as the system hands a link,
// taps the texts it is given as a user would (allowing what the app asks permission for), and shows what the screen shows: its visible texts on
// standard output and, where Robolectric's native graphics load, a PNG of it.
package com.td.authenticator.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.td.authenticator.BuildConfig
import com.td.authenticator.MainActivity
import com.td.authenticator.statusserver.DEFAULT_DATA_FILE
import com.td.authenticator.statusserver.StatusServer
import com.td.authenticator.testing.keystore.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule val screen = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val server = StatusServer(File(DEFAULT_DATA_FILE), BuildConfig.STATUS_IDENTITY_KEY)
        server.start(Uri.parse(BuildConfig.STATUS_SERVER_URL).port)
        val link = System.getProperty("start.link").orEmpty()
        val intent = if (link.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        try {
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                settle()
                System.getProperty("start.click").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
                    tap(it.trim())
                    allowPermissionRequest(scenario)
                }
                show(scenario)
            }
        } finally {
            server.stop()
        }
    }

    /** Lets the app's coroutines, the camera stand-in's frames and the clock run for a while. */
    private fun settle() {
        repeat(20) {
            screen.mainClock.advanceTimeBy(100)
            Thread.sleep(50)
            screen.waitForIdle()
        }
    }

    /** Waits for the text or icon to be shown, scrolls it into view as a user would, and taps it. */
    private fun tap(label: String) {
        screen.waitUntil(10_000) {
            screen.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() ||
                screen.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()
        }
        val byText = screen.onAllNodesWithText(label).fetchSemanticsNodes()
        val node = if (byText.isNotEmpty()) screen.onAllNodesWithText(label)[0]
        else screen.onAllNodesWithContentDescription(label)[0]
        // A control with no scrolling parent is in view already.
        runCatching { node.performScrollTo() }
        node.performClick()
        settle()
    }

    private var answered: Any? = null

    /** Answers a permission request the tap made as the user pressing "Allow" in the system's dialog. */
    private fun allowPermissionRequest(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            if (request == null || request === answered) return@onActivity
            answered = request
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
        }
        settle()
    }

    private fun show(scenario: ActivityScenario<MainActivity>) {
        println("==== screen ====")
        printTexts(screen.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val png = File("target/screen.png")
        runCatching {
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("==== picture: ${png.absolutePath} ====")
        }.onFailure { println("==== no picture: ${it.message} ====") }
    }

    private fun printTexts(node: SemanticsNode) {
        // A closed drawer lies left of the window: it is not shown.
        if (node.boundsInRoot.right <= 0f) return
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("($it)") }
        node.children.forEach { printTexts(it) }
    }
}
