package com.td.authenticator

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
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
            compose.onNodeWithText("暂无账户，点击右下角按钮添加").assertExists()
            compose.onNodeWithContentDescription("添加账户").assertExists()
        }
    }
}
