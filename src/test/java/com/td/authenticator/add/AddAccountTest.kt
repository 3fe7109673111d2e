/*
 * Drives account adding end to end through the launched app: the manual form, its refusal
 * messages, and otpauth links given at launch or while the app runs. Screens appear after
 * background work, so steps wait by polling semantics nodes rather than asserting at once. Each
 * test runs inside launchApp's scenario and closes it with use. Codes are checked against
 * TOTPGenerator for the same secret.
 */
package com.td.authenticator.add

import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.td.authenticator.domain.totp.OTPUriParser
import com.td.authenticator.domain.totp.TOTPGenerator
import com.td.authenticator.launchApp
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddAccountTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Polls for up to 5000 ms until at least one node matches; on timeout, waitUntil throws and
     * the test fails.
     */
    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(5_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Expects to start on home: it opens the menu, picks manual add and waits for the issuer
     * label.
     */
    private fun openForm() {
        waitFor(hasContentDescription("菜单"))
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.onNodeWithText("手动添加").performClick()
        waitFor(hasText("发行方"))
    }

    /**
     * Replaces the whole text of the field found by its label, so a later call overwrites earlier
     * input.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    private fun saveAndExpect(message: String) {
        // Scrolls first because the save button may sit below the visible part of the form.
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitFor(hasText(message))
    }

    @Test
    fun accountTypedByHandShowsItsCodeOnHome() {
        launchApp().use {
            openForm()
            type("发行方", "Acme")
            type("账户名", "bob@example.com")
            // Lowercase with spaces, as users copy secrets: saved as JBSWY3DPEHPK3PXP.
            compose.onNodeWithText("密钥").performTextInput("jbsw y3dp ehpk 3pxp")
            fun code() = TOTPGenerator.generateTOTP("JBSWY3DPEHPK3PXP")
            // The home code is from some moment after this one: the code now or the one when seen.
            val before = code()
            compose.onNodeWithText("保存").performScrollTo().performClick()
            waitFor(hasContentDescription("显示验证码"))
            // Home shows codes masked until this toggle is tapped.
            compose.onNodeWithContentDescription("显示验证码").performClick()
            // Matches the code grouped as on screen: "123456" becomes "123 456".
            fun shown(code: String) = compose.onAllNodes(hasText(code.chunked(3).joinToString(" ")))
                .fetchSemanticsNodes().isNotEmpty()
            compose.waitUntil(5_000) { shown(before) || shown(code()) }
            compose.onNodeWithText("bob@example.com").assertExists()
        }
    }

    @Test
    fun badInputIsRefusedWithItsReason() {
        launchApp().use {
            openForm()
            // On an empty form, the secret's message is the one expected first.
            saveAndExpect("密钥不能为空")
            type("密钥", "JBSWY3DPEHPK3PX1")
            // The trailing 1 is outside the Base32 alphabet of A–Z and 2–7, so the format check
            // refuses it.
            saveAndExpect("密钥不是合法的 Base32 字符串，请检查是否有多余字符")
            type("密钥", "JBSWY3DPEHPK3PXP")
            saveAndExpect("账户名不能为空")
            // The save button still being there shows that a refused save keeps the form open.
            compose.onNodeWithText("保存").assertExists()
        }
    }

    @Test
    fun linkOpensTheFormFilledFromIt() {
        launchApp("otpauth://totp/GitHub:alice@example.com?secret=jbakq3syrdoz7pza&issuer=GitHub").use { scenario ->
            waitFor(hasText("发行方") and hasText("GitHub"))
            compose.onNode(hasText("账户名") and hasText("alice@example.com")).assertExists()
            // The lowercase secret in the link is expected back upper-cased in the form.
            compose.onNode(hasText("密钥") and hasText("JBSWY3DPEHPK3PXP")).assertExists()

            // A second link, handed to the app while it runs unlocked, opens its form at once.
            compose.onNodeWithContentDescription("返回").performClick()
            waitFor(hasContentDescription("菜单"))
            val link = Uri.parse("otpauth://totp/GitLab:bob@example.com?secret=GEZDGNBVGY3TQOJQ&issuer=GitLab")
            // As the system does: paused, handed the new intent, resumed. The intent is the
            // scenario's own with the new link, so that the scenario still knows its activity.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.onActivity {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, it.intent.setData(link))
            }
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor(hasText("发行方") and hasText("GitLab"))
            compose.onNode(hasText("账户名") and hasText("bob@example.com")).assertExists()
        }
    }

    @Test
    fun invalidLinkShowsWhyItIsRefused() {
        val link = "otpauth://totp/X?issuer=X"
        launchApp(link).use {
            // The expected text comes from the parser itself, so the test follows its wording. The
            // link has no secret parameter.
            val reason = OTPUriParser.validate(link)
            assertNotNull(reason)
            waitFor(hasText(reason!!))
        }
    }
}
