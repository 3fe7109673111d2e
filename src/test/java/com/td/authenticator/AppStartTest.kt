/*
 * Checks that a plain launcher start of a fresh app reaches the home screen. It waits for the
 * empty-list hint and then expects the add-account button.
 */
package com.td.authenticator

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun noLockOpensHome() {
        launchApp().use {
            // The gate reads the lock settings off the main thread before it shows home.
            compose.waitUntil(5_000) {
                compose.onAllNodesWithText("暂无账户，点击右下角按钮添加").fetchSemanticsNodes().isNotEmpty()
            }
            // Checked only after the wait, because the button belongs to the same home screen as
            // the hint.
            compose.onNodeWithContentDescription("添加账户").assertExists()
        }
    }
}
