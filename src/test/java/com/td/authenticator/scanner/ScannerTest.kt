/*
 * Tests the QR scanner screen, with the camera fed a PNG that is written to a temporary folder and
 * named by the camera.stub.image system property. openScanner writes the QR image if one is
 * wanted, grants or withholds the camera permission, and reaches the scanner from the home menu.
 * The tests cover a valid otpauth code opening a filled add form, another kind of code showing its
 * reason while the scanner stays open, the camera permission request, manual entry, and pinch zoom
 * returning to 1x when nothing can be read. The property is cleared after each test, so one test's
 * image does not reach the next.
 */
package com.td.authenticator.scanner

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.view.PreviewView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.td.authenticator.MainActivity
import com.td.authenticator.launchApp
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the PNG the camera reads; JUnit deletes the folder after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    @After fun noImage() { System.clearProperty("camera.stub.image") }

    /** Points the camera at a 400 x 400 image, black where [black] says. */
    private fun cameraSees(black: (Int, Int) -> Boolean) {
        // In RGB, 0 is black and 0xFFFFFF is white.
        val img = BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 400) for (y in 0 until 400) img.setRGB(x, y, if (black(x, y)) 0 else 0xFFFFFF)
        val file = File(tmp.root, "scene.png")
        ImageIO.write(img, "png", file)
        // The property carries the file path to the camera code.
        System.setProperty("camera.stub.image", file.path)
    }

    /** Points the camera at a QR code of [content] (none if null) and opens the scanner from home. */
    private fun openScanner(content: String?, granted: Boolean = true): ActivityScenario<MainActivity> {
        if (content != null) {
            // A 400 x 400 bit matrix, one bit per pixel, so it maps directly onto the image.
            val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400)
            cameraSees { x, y -> m[x, y] }
        }
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granting before launch opens the scanner straight onto the camera; without it the
        // permission screen shows instead.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scenario = launchApp()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.onNodeWithText("扫码添加").performClick()
        // Fails at once if the scanner did not open.
        compose.onNodeWithText("扫描二维码").assertExists()
        return scenario
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun otpauthCodeOpensFilledForm() {
        openScanner("otpauth://totp/GitHub:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=GitHub").use {
            // A longer wait, because decoding depends on camera frames arriving.
            compose.waitUntil(10_000) { shows("alice@example.com") }
            compose.onNodeWithText("添加账户").assertExists()
            compose.onNodeWithText("GitHub").assertExists()
            // The code preview only appears for a scanned account.
            compose.onNodeWithText("预览验证码").assertExists()
            compose.onNodeWithText("扫描二维码").assertDoesNotExist()
        }
    }

    @Test
    fun otherCodeShowsReasonAndStays() {
        openScanner("https://example.com").use {
            compose.waitUntil(10_000) { shows("无效的二维码") }
            // The same reason OTPUriParser.validate gives for an https link.
            compose.onNodeWithText("不是验证器二维码，请扫描 otpauth:// 格式的二维码（当前为 https://）").assertExists()
            compose.onNodeWithText("扫描二维码").assertExists()
            compose.onNodeWithText("添加账户").assertDoesNotExist()
        }
    }

    @Test
    fun withoutPermissionAsksSystemAndScansOnceGranted() {
        openScanner(null, granted = false).use { scenario ->
            compose.onNodeWithText("需要相机权限才能扫码").assertExists()
            compose.onNodeWithText("允许相机权限").performClick()
            scenario.onActivity {
                // Robolectric records the permission request instead of showing a system dialog,
                // so the test answers it.
                val request = shadowOf(it).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
                shadowOf(it.application).grantPermissions(Manifest.permission.CAMERA)
                // Delivers the grant to the activity the way the system would after the user
                // allows it.
                it.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
                )
            }
            compose.onNodeWithText("将二维码放入框内，即可自动扫描").assertExists()
            compose.onNodeWithText("允许相机权限").assertDoesNotExist()
        }
    }

    @Test
    fun manualInputOpensEmptyForm() {
        openScanner(null).use {
            compose.onNodeWithText("手动输入验证码").performClick()
            compose.onNodeWithText("添加账户").assertExists()
            compose.onNodeWithText("扫描二维码").assertDoesNotExist()
            compose.onNodeWithText("预览验证码").assertDoesNotExist()
        }
    }

    @Test
    fun afterAPinchTheIdleScannerZoomsBackOut() {
        // White with a 3 px black frame: the preview's corner is black at 1x only.
        cameraSees { x, y -> minOf(x, y, 399 - x, 399 - y) < 3 }
        openScanner(null).use { scenario ->
            fun preview(v: View): PreviewView? = v as? PreviewView
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { preview(g.getChildAt(it)) } }
            /** The preview's top-left pixel. */
            fun corner(): Int? {
                var pixel: Int? = null
                scenario.onActivity {
                    // The preview's first child is an ImageView showing the current frame; until a
                    // frame arrives its drawable is not a BitmapDrawable and the result is null.
                    val frame = (preview(it.window.decorView)!!.getChildAt(0) as ImageView).drawable as? BitmapDrawable
                    pixel = frame?.bitmap?.getPixel(0, 0)
                }
                return pixel
            }
            /** Runs the app's clock, Compose's and the camera's frames until [done]. */
            fun runUntil(done: () -> Boolean) {
                // Up to 100 rounds of 100 ms of looper and Compose time, each with a real 50 ms
                // sleep so the camera's own thread can deliver frames.
                repeat(100) {
                    if (done()) return
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    compose.mainClock.advanceTimeBy(100)
                    Thread.sleep(50)
                }
                fail("timed out")
            }
            // A black corner shows that the first frame arrived at 1x.
            runUntil { corner() == Color.BLACK }
            // Two fingers 100 px apart spread to 300, then close to 103: a zoom of 1.03.
            compose.onRoot().performTouchInput {
                // The pointers start 100 px apart; spreading to 300 px is a zoom of 3, and closing
                // to 103 px leaves 1.03, enough to crop the 3 px frame out of the corner.
                down(0, center - Offset(50f, 0f)); down(1, center + Offset(50f, 0f))
                updatePointerTo(0, center - Offset(150f, 0f)); updatePointerTo(1, center + Offset(150f, 0f)); move()
                updatePointerTo(0, center - Offset(51.5f, 0f)); updatePointerTo(1, center + Offset(51.5f, 0f)); move()
                up(0); up(1)
            }
            // Checked straight away, with little time passing, before the 3 s idle reset can run.
            compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); corner() == Color.WHITE }
            // With nothing to read in view, the scanner returns to 1x after 3 s.
            runUntil { corner() == Color.BLACK }
        }
    }
}
