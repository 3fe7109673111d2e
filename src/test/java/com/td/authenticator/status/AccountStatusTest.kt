/*
 * Robolectric tests of the account status check. A StatusServer is started on the port of the
 * app's BuildConfig status URL, and accounts are added through otpauth links. The tests tap "查询状态"
 * on home cards or open an account's detail screen and look for the answer on the matching card.
 * The cases cover a normal status, a wrong code, an unknown account, a server that is down and
 * then up, and an issuer for which statusRequests shows no request was sent.
 */
package com.td.authenticator.status

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.td.authenticator.BuildConfig
import com.td.authenticator.MainActivity
import com.td.authenticator.launchApp
import com.td.authenticator.statusserver.DEFAULT_DATA_FILE
import com.td.authenticator.statusserver.StatusServer
import java.io.File
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountStatusTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private var server: StatusServer? = null

    @After fun stopServer() { server?.stop() }

    private fun serve(data: File = File(DEFAULT_DATA_FILE)) =
        StatusServer(data, BuildConfig.STATUS_IDENTITY_KEY).also {
            // Uses the port from the URL the app is built to call, so the app's requests reach
            // this server.
            it.start(URI(BuildConfig.STATUS_SERVER_URL).port)
            server = it
        }

    /**
     * Counting all matches returns false on zero or several nodes instead of failing, which suits
     * the polling in waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Adds each "issuer:name" account (secret JBSWY3DPEHPK3PXP) through a link; ends on home. */
    private fun home(vararg accounts: String): ActivityScenario<MainActivity> {
        // Each new link closes the previous scenario so that only one activity runs. The last one
        // is returned for the caller to close, and with no accounts the !! throws.
        var scenario: ActivityScenario<MainActivity>? = null
        for (account in accounts) {
            scenario?.close()
            val issuer = account.substringBefore(':')
            scenario = launchApp("otpauth://totp/$account?secret=JBFHX9CSUMMI2IFV&issuer=$issuer")
            compose.waitUntil(5_000) { shows("保存") }
            compose.onNodeWithText("保存").performScrollTo().performClick()
            compose.waitUntil(5_000) { !shows("保存") && shows(account.substringAfter(':')) }
        }
        return scenario!!
    }

    /** Taps "查询状态" on the card that shows [cardText]. */
    private fun check(cardText: String) =
        compose.onNode(hasText("查询状态") and hasAnyAncestor(hasText(cardText))).performScrollTo().performClick()

    @Test
    fun supportedAccountShowsServerAnswerOnDetailAndHome() {
        serve()
        home("tuidian:demo@example.com").use { scenario ->
            compose.onNodeWithText("demo@example.com").performClick()
            // Opening the detail screen shows the status without any tap on "查询状态".
            compose.waitUntil(5_000) { shows("账户状态正常") && shows("查看账户详情") }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(5_000) { shows("查询状态") }
            // The home card does not show the status until its own check is tapped.
            compose.onNodeWithText("账户状态正常").assertDoesNotExist()
            check("demo@example.com")
            compose.waitUntil(5_000) { shows("账户状态正常") && shows("查看账户详情") }
        }
    }

    @Test
    fun wrongCodeAndUnknownAccountShowRefusal() {
        // The server holds the app's account with another secret, so the app's code is wrong to it.
        val data = tmp.newFile("accounts.json").apply {
            writeText("""{"accounts":[{"issuer":"tuidian","accountName":"demo@example.com","secret":"GEZDGNBVGY3TQOJQ","message":"ok"}]}""")
        }
        serve(data)
        home("tuidian:demo@example.com", "tuidian:nobody@example.com").use {
            check("demo@example.com")
            check("nobody@example.com")
            compose.waitUntil(5_000) { shows("验证码错误") && shows("账户不存在") }
            // The result text must be in the same merged node as the account name, that is, on
            // that account's card.
            compose.onNode(hasText("验证码错误") and hasText("demo@example.com")).assertExists()
            compose.onNode(hasText("账户不存在") and hasText("nobody@example.com")).assertExists()
            // The server's stored message "ok" must not appear, because the code did not match.
            compose.onNodeWithText("ok").assertDoesNotExist()
        }
    }

    @Test
    fun serverDownKeepsAppWorkingAndLaterCheckRetries() {
        // No server is running yet, so the first check fails.
        home("tuidian:demo@example.com").use {
            check("demo@example.com")
            // The button turning enabled again means the failed check has finished; the account
            // stays listed and no status is shown.
            compose.waitUntil(5_000) {
                compose.onAllNodes(hasText("查询状态") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("demo@example.com").assertExists()
            compose.onNodeWithText("账户状态正常").assertDoesNotExist()
            // The server starts after the failure, and a new check succeeds, so the earlier
            // failure does not block later checks.
            serve()
            check("demo@example.com")
            compose.waitUntil(5_000) { shows("账户状态正常") }
        }
    }

    @Test
    fun unsupportedIssuerSendsNothing() {
        val server = serve()
        home("GitHub:demo@example.com", "tuidian:demo@example.com").use {
            check("GitHub")
            check("tuidian")
            compose.waitUntil(5_000) { shows("账户状态正常") }
            // Only the tuidian check reached the server, so the GitHub card sent no request.
            assertEquals(1, server.statusRequests.get())
            compose.onNodeWithText("账户不存在").assertDoesNotExist()
        }
    }
}
