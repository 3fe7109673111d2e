/*
 * Robolectric Compose tests of the settings screen, each starting the app with launchApp and
 * driving it through the compose rule. The app lock and biometric switches are refused until a PIN
 * exists. The dark theme choice yields the dark colour scheme. The copy options decide whether
 * copying shows a toast and moves the task to the back. Preference values are written and read
 * through prefs, and the screen is expected to follow values written that way without being
 * reopened.
 */
package com.td.authenticator.settings

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.td.authenticator.launchApp
import com.td.authenticator.lock.PIN_SCREEN
import com.td.authenticator.lock.click
import com.td.authenticator.lock.openSettings
import com.td.authenticator.lock.prefs
import com.td.authenticator.lock.restart
import com.td.authenticator.lock.until
import com.td.authenticator.lock.waitFor
import com.td.authenticator.lock.waitText
import com.td.authenticator.ui.theme.TdAuthenticatorTheme
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * An empty rule starts no activity; each test launches the app itself and the rule works on
     * whatever composition is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Scrolls first because the row can lie below the visible part of the settings list, where a
     * click would not reach it.
     */
    private fun row(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Waits for the dialog, confirms it with "确定", then checks that the message is gone, so later
     * clicks are not blocked by the dialog.
     */
    private fun dismissError(message: String) {
        compose.waitText(message)
        compose.click("确定")
        compose.onNodeWithText(message).assertDoesNotExist()
    }

    @Test
    fun appLockNeedsAnUnlockMethodAndThenLocksTheNextStart() {
        val app = launchApp()
        compose.openSettings()
        compose.click("应用锁")
        // With neither a PIN nor biometrics, turning the lock on is refused, and the stored flag
        // stays false, as the next line checks.
        dismissError("请先设置 PIN 码或开启生物识别解锁")
        assertFalse(prefs { appLockEnabled.first() })
        // Writing a hash straight to prefs makes the screen show "修改 PIN 码"; the test waits for
        // that before tapping again, so the switch sees the new PIN.
        prefs { setPinHash("1234") }
        compose.waitText("修改 PIN 码")
        compose.click("应用锁")
        compose.waitFor(hasText("应用锁") and isOn())
        // The lock switched on in the previous run makes the next start open on the PIN screen.
        app.restart().use { compose.waitText(PIN_SCREEN) }
    }

    @Test
    fun biometricOffIsRefusedWhileTheLockReliesOnItWithoutPin() {
        launchApp().use {
            // Biometrics is the lock's only unlock method here, so turning it off must be refused.
            prefs { setBiometricEnabled(true); setAppLockEnabled(true) }
            compose.openSettings()
            compose.waitFor(hasText("应用锁") and isOn())
            compose.waitFor(hasText("生物识别解锁") and isOn())
            compose.click("生物识别解锁")
            dismissError("关闭生物识别前，请先设置 PIN 码作为备用解锁方式")
            assertTrue(prefs { biometricEnabled.first() })
            prefs { setPinHash("1234") }
            compose.waitText("修改 PIN 码")
            compose.click("生物识别解锁")
            // Once a PIN exists, the same tap is allowed, and the stored flag turns false.
            compose.until { !prefs { biometricEnabled.first() } }
        }
    }

    @Test
    fun darkThemeModeGivesTheDarkColorScheme() {
        launchApp().use { app ->
            compose.openSettings()
            row("深色")
            // Tapping the "深色" row stores the theme mode as "dark".
            compose.until { prefs { themeMode.first() } == "dark" }
            var background: Color? = null
            // Replaces the activity content with a bare theme that records its background colour,
            // so the colour scheme is read without any screen of the app.
            app.onActivity { it.setContent { TdAuthenticatorTheme { background = MaterialTheme.colorScheme.background } } }
            compose.until { background == darkColorScheme().background }
        }
    }

    @Test
    fun copySettingsDecideTheToastAndMinimizing() {
        launchApp().use {
            compose.onNodeWithContentDescription("添加账户").performClick()
            compose.onNodeWithText("发行方").performTextInput("Example")
            compose.onNodeWithText("账户名").performTextInput("alice")
            compose.onNodeWithText("密钥").performTextInput("JBSWY3DPEHPK3PXP")
            compose.onNodeWithText("保存").performScrollTo().performClick()
            // The new account's code is shown only after tapping the show-code button, and the
            // copy button is waited for later.
            compose.waitFor(hasContentDescription("显示验证码"))
            compose.onNodeWithContentDescription("显示验证码").performClick()
            // Each call flips "复制提示" from its current state: the first call expects it on and
            // turns it off, the second expects it off and turns it on and also enables "复制后最小化".
            // It then goes back and taps copy.
            fun copyWithToast(toast: Boolean) {
                compose.openSettings()
                compose.waitFor(hasText("复制提示") and if (toast) isOff() else isOn())
                row("复制提示")
                compose.waitFor(hasText("复制提示") and if (toast) isOn() else isOff())
                if (toast) {
                    row("复制后最小化")
                    compose.waitFor(hasText("复制后最小化") and isOn())
                }
                compose.onNodeWithContentDescription("返回").performClick()
                compose.waitFor(hasContentDescription("复制"))
                compose.onNodeWithContentDescription("复制").performClick()
            }
            copyWithToast(false)
            val clipboard = ApplicationProvider.getApplicationContext<Context>()
                .getSystemService(ClipboardManager::class.java)!!
            // Whatever the options, the clipboard must hold exactly six digits.
            assertTrue(clipboard.primaryClip!!.getItemAt(0).text.matches(Regex("\\d{6}")))
            // With both options off, no toast is shown and the task stays in front.
            assertEquals(0, ShadowToast.shownToastCount())
            it.onActivity { activity -> assertFalse(shadowOf(activity).isTaskMovedToBack) }
            copyWithToast(true)
            // With both options on, a toast starting "已复制" appears and the task is moved to the
            // back.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已复制"))
            it.onActivity { activity -> assertTrue(shadowOf(activity).isTaskMovedToBack) }
        }
    }
}
