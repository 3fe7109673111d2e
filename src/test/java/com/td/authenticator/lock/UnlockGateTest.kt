/*
 * Tests the app lock: unlocking at startup with a PIN or biometrics, retrying when no method
 * works, falling back from a cancelled prompt to the PIN, auto-locking after time in the
 * background, and setting a PIN in settings. The top-level helpers are internal, so other test
 * files in the module can use them too. prefs writes through the app's own UserPreferences, so
 * settings made before launchApp are the ones the app reads. restart marks the app locked before
 * closing it and relaunching, so the next launch begins locked as a new process does.
 */
package com.td.authenticator.lock

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.td.authenticator.MainActivity
import com.td.authenticator.data.preferences.UserPreferences
import com.td.authenticator.launchApp
import com.td.authenticator.ui.theme.ThemeEntryPoint
import dagger.hilt.android.EntryPointAccessors
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The empty home list message, which appears only once the lock has been passed.
 */
internal const val HOME = "暂无账户，点击右下角按钮添加"
internal const val PIN_SCREEN = "输入 PIN 码"

/** Reads or writes through the app's own UserPreferences singleton (no second DataStore). */
internal fun <T> prefs(block: suspend UserPreferences.() -> T): T = runBlocking {
    EntryPointAccessors.fromApplication(
        ApplicationProvider.getApplicationContext<Context>(), ThemeEntryPoint::class.java
    ).userPreferences().block()
}

internal fun ComposeTestRule.waitFor(m: SemanticsMatcher) =
    waitUntil(5_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [condition], letting the main looper run between checks. */
internal fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(5_000) { waitForIdle(); condition() }

internal fun ComposeTestRule.waitText(text: String) = waitFor(hasText(text))

/**
 * Clicks without waiting, so callers wait for the screen first.
 */
internal fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

/**
 * Opens settings through the menu and waits until the app lock section has appeared.
 */
internal fun ComposeTestRule.openSettings() {
    waitFor(hasContentDescription("菜单"))
    onNodeWithContentDescription("菜单").performClick()
    click("设置")
    waitText("应用锁")
}

/**
 * Types into the field labelled PIN 码, then presses the given button, which differs between
 * unlocking and the setup steps.
 */
internal fun ComposeTestRule.enterPin(pin: String, button: String) {
    onNodeWithText("PIN 码").performTextInput(pin)
    click(button)
}

/** The next start of the app: a new process begins locked. */
internal fun ActivityScenario<MainActivity>.restart(): ActivityScenario<MainActivity> {
    // Marks the app locked before closing, so the relaunch in this same process starts locked as a
    // new process would.
    onActivity { it.unlockStateHolder.setUnlocked(false) }
    close()
    return launchApp()
}

@RunWith(RobolectricTestRunner::class)
class UnlockGateTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Sets whether the shadow BiometricManager reports that authentication is possible.
     */
    private fun biometricHardware(ready: Boolean) = Shadow.extract<ShadowBiometricManager>(
        ApplicationProvider.getApplicationContext<Context>().getSystemService(BiometricManager::class.java)
    ).setCanAuthenticate(ready)

    /**
     * Waits until the app has shown a biometric prompt.
     */
    private fun awaitPrompt() = compose.until { ShadowBiometricPrompt.getCurrentPrompt() != null }

    /**
     * Stops the activity, moves the main looper's clock forward by the given seconds and resumes
     * it, as if the app had spent that time in the background.
     */
    private fun ActivityScenario<MainActivity>.background(seconds: Long) {
        moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun pinLockOpensOnPinScreenAndOnlyTheRightPinUnlocks() {
        // The lock is on with PIN 1234 and biometrics off, so the PIN screen comes first.
        prefs { setAppLockEnabled(true); setPinHash("1234") }
        launchApp().use {
            compose.waitText(PIN_SCREEN)
            compose.enterPin("0000", "解锁")
            // A wrong PIN shows an error and the app stays locked.
            compose.waitText("PIN 码错误")
            compose.enterPin("1234", "解锁")
            compose.waitText(HOME)
        }
    }

    @Test
    fun lockWithoutUsableMethodStaysLockedWithRetry() {
        // No biometric hardware is ready and no PIN is set, so nothing can unlock the app.
        biometricHardware(false)
        prefs { setAppLockEnabled(true); setBiometricEnabled(true) }
        launchApp().use {
            compose.waitText("暂无可用验证方式，请先在系统中录入生物识别")
            // The hardware becomes ready before the retry, so the retry shows a prompt.
            biometricHardware(true)
            compose.click("重试")
            awaitPrompt()
            // Permanent lockout gets its own message.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_LOCKOUT_PERMANENT, "")
            compose.waitText("生物识别不可用，请在系统设置中录入后重试")
            compose.click("重试")
            awaitPrompt()
            // A cancel with no PIN set keeps the app locked and shows the cancel message.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_USER_CANCELED, "")
            compose.waitText("验证已取消，应用保持锁定")
            compose.onNodeWithText("应用已锁定").assertExists()
        }
    }

    @Test
    fun biometricPromptUnlocksAndCancelFallsBackToPin() {
        biometricHardware(true)
        // Both methods are set, so the prompt comes first and the PIN is the fallback.
        prefs { setAppLockEnabled(true); setBiometricEnabled(true); setPinHash("1234") }
        launchApp().use { app ->
            awaitPrompt()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.waitText(HOME)
            // 31 s in the background is past the 30 s limit, so the prompt comes back.
            app.background(31)
            awaitPrompt()
            // With a PIN set, cancelling leads to the PIN screen instead of staying locked.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_USER_CANCELED, "")
            compose.waitText(PIN_SCREEN)
        }
    }

    @Test
    fun autoLocksAfterThirtySecondsInBackgroundOnly() {
        prefs { setAppLockEnabled(true); setPinHash("1234") }
        launchApp().use { app ->
            compose.waitText(PIN_SCREEN)
            compose.enterPin("1234", "解锁")
            compose.waitText(HOME)
            // 20 s is under the limit, so home stays open.
            app.background(20)
            compose.onNodeWithText(HOME).assertExists()
            // 31 s is past the limit, so the PIN screen returns.
            app.background(31)
            compose.waitText(PIN_SCREEN)
        }
    }

    @Test
    fun pinSetupRefusesMismatchAndSavesMatch() {
        launchApp().use {
            compose.openSettings()
            compose.click("设置 PIN 码")
            compose.waitText("输入新的 PIN 码")
            // Two digits are refused as too short, and typing 34 after them makes a four-digit PIN
            // that is accepted.
            compose.enterPin("12", "下一步")
            compose.waitText("PIN 码至少 4 位")
            compose.enterPin("34", "下一步")
            compose.waitText("再次输入 PIN 码")
            // A confirmation that does not match sends the flow back to the first step.
            compose.enterPin("4321", "确认")
            compose.waitText("两次输入的 PIN 码不一致")
            compose.onNodeWithText("输入新的 PIN 码").assertExists()
            compose.enterPin("5678", "下一步")
            compose.enterPin("5678", "确认")
            compose.waitText("修改 PIN 码")
            // The saved PIN is checked through the same preferences the app uses.
            assertTrue(prefs { isPinValid("5678") })
            // The entry now reads as changing the PIN; a change must replace the old PIN so that
            // 5678 no longer verifies.
            compose.click("修改 PIN 码")
            compose.enterPin("8642", "下一步")
            compose.enterPin("8642", "确认")
            compose.waitText("修改 PIN 码")
            assertTrue(prefs { isPinValid("8642") })
            assertFalse(prefs { isPinValid("5678") })
        }
    }
}
