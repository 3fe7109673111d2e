/*
 * Drives the home and account-detail screens through their Compose UI after launchApp, with
 * accounts added by seed through AddAccountViewModel. The helpers work on the semantics tree:
 * await polls for up to 5 s, click and tap wait for a node before clicking it by text or content
 * description, and awaitCode accepts the code for either the step computed before launch or the
 * current step. Codes are shown as three digits, a space and the rest, which group reproduces. The
 * tests cover masking and reveal, the sensitive clipboard and its timed clearing, delete with
 * undo, search, drag reordering that survives a restart, and the detail screen's countdown,
 * renaming and deletion.
 */
package com.td.authenticator.home

import android.content.ClipData
import android.content.ClipDescription.EXTRA_IS_SENSITIVE
import android.content.ClipboardManager
import android.os.Looper.getMainLooper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.td.authenticator.MainActivity
import com.td.authenticator.domain.model.OtpType
import com.td.authenticator.domain.totp.TOTPGenerator
import com.td.authenticator.launchApp
import com.td.authenticator.ui.screens.add_account.AddAccountViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val S1 = "JBSWY3DPEHPK3PXP"
private const val S2 = "GEZDGNBVGY3TQOJQ"

/** Saves an account through the app's own add-account view model. */
private fun ActivityScenario<MainActivity>.seed(
    issuer: String, name: String, secret: String = S1, type: OtpType = OtpType.TOTP
) = onActivity {
    // Uses the activity's own AddAccountViewModel, so the account is saved the way the add screen
    // saves it.
    ViewModelProvider(it)[AddAccountViewModel::class.java].run {
        updateIssuer(issuer); updateAccountName(name); updateSecret(secret); updateType(type); saveAccount()
    }
}

/**
 * Matches the on-screen grouping: 123456 becomes 123 456.
 */
private fun group(code: String) = code.take(3) + " " + code.drop(3)
/**
 * The current code for the secret with generateTOTP's defaults, grouped as shown on screen.
 */
private fun totp(secret: String) = group(TOTPGenerator.generateTOTP(secret))
/**
 * True when at least one node matches, without failing when none does.
 */
private fun ComposeTestRule.has(m: SemanticsMatcher) = onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
private fun ComposeTestRule.await(m: SemanticsMatcher) = waitUntil(5_000) { has(m) }
private fun ComposeTestRule.await(vararg texts: String) = texts.forEach { await(hasText(it)) }
/**
 * Waits first, so the click does not run before the node has been composed.
 */
private fun ComposeTestRule.click(m: SemanticsMatcher) = await(m).also { onNode(m).performClick() }
private fun ComposeTestRule.click(text: String) = click(hasText(text))
private fun ComposeTestRule.tap(desc: String) = click(hasContentDescription(desc))
/** The code of [secret] for the step of [before] (computed earlier) or of now. */
private fun ComposeTestRule.awaitCode(before: String, secret: String) =
    waitUntil(5_000) { has(hasText(before)) || has(hasText(totp(secret))) }
/**
 * The top edge of the node's bounds in the root, used to compare vertical order.
 */
private fun ComposeTestRule.top(text: String) = onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.top
/**
 * Returns false instead of throwing while either text is missing or matches more than one node, so
 * it can be polled.
 */
private fun ComposeTestRule.above(a: String, b: String) = runCatching { top(a) < top(b) }.getOrDefault(false)

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun homeListsAccountsWithCurrentCodes() {
        // Computed before launch, so awaitCode still accepts these if the step rolls over in the
        // meantime.
        val (a, b) = totp(S1) to totp(S2)
        launchApp().use { s ->
            s.seed("Acme", "alice"); s.seed("Beta", "bob", S2)
            compose.await("Acme", "alice", "Beta", "bob")
            // Both codes start masked as ••• •••.
            assertTrue(compose.onAllNodes(hasText("••• •••")).fetchSemanticsNodes().size == 2)
            // A single toggle reveals every code, so both codes are awaited after it.
            compose.tap("显示验证码")
            compose.awaitCode(a, S1)
            compose.awaitCode(b, S2)
        }
    }

    @Test
    fun copyIsSensitiveAndClearedAfter30sUnlessReplaced() {
        val before = totp(S1)
        // The app's clipboard, read directly after copying.
        val cm = getApplicationContext<android.content.Context>().getSystemService(ClipboardManager::class.java)!!
        // The main looper's shadow lets the test move time forward to the clearing.
        val looper = shadowOf(getMainLooper())
        launchApp().use { s ->
            s.seed("Acme", "alice")
            compose.tap("显示验证码")
            compose.awaitCode(before, S1)
            compose.tap("复制")
            val clip = cm.primaryClip!!
            // The copied text has no space, so it is grouped before being compared with either
            // accepted code.
            assertTrue(group(clip.getItemAt(0).text.toString()) in setOf(before, totp(S1)))
            // The clip must carry EXTRA_IS_SENSITIVE, which lets the system hide its preview.
            assertTrue(clip.description.extras.getBoolean(EXTRA_IS_SENSITIVE))
            // The clip is still there at 29 s and gone one second later.
            looper.idleFor(Duration.ofSeconds(29))
            assertNotNull(cm.primaryClip)
            looper.idleFor(Duration.ofSeconds(1))
            assertNull(cm.primaryClip)

            compose.tap("复制")
            // Another clip replaces the code before the 30 s have passed.
            cm.setPrimaryClip(ClipData.newPlainText("", "mine"))
            looper.idleFor(Duration.ofSeconds(30))
            // The app's timer must not clear a clip it did not set.
            assertEquals("mine", cm.primaryClip!!.getItemAt(0).text)
        }
    }

    @Test
    fun deleteThenUndoBringsAccountBack() {
        launchApp().use { s ->
            s.seed("Acme", "alice")
            compose.await("Acme")
            // Deleting from the list needs no confirmation and leaves the empty-list message.
            compose.tap("删除")
            compose.await("暂无账户，点击右下角按钮添加")
            // The undo action brings the deleted account back.
            compose.click("撤销")
            compose.await("Acme")
        }
    }

    @Test
    fun searchNarrowsByIssuerOrAccountNameIgnoringCase() {
        launchApp().use { s ->
            s.seed("Acme", "alice"); s.seed("Beta", "bob", S2)
            compose.await("Acme", "Beta")
            compose.tap("搜索")
            compose.await("Acme", "Beta")
            // Mixed-case aCM matches Acme's issuer.
            compose.onNode(hasText("搜索账户")).performTextInput("aCM")
            compose.await("Acme")
            assertTrue(!compose.has(hasText("Beta")))
            // After typing, the field is found by its set-text action, since its placeholder text
            // no longer shows; BOB matches Beta's account name bob.
            compose.onNode(hasSetTextAction()).performTextReplacement("BOB")
            compose.await("Beta")
            assertTrue(!compose.has(hasText("Acme")))
        }
    }

    @Test
    fun reorderByDragSurvivesRestart() {
        launchApp().use { s ->
            s.seed("Acme", "alice")
            compose.await("Acme")
            // Seeding Beta only after Acme is on screen gives a known starting order, Acme above
            // Beta.
            s.seed("Beta", "bob", S2)
            compose.await("Beta")
            assertTrue(compose.above("Acme", "Beta"))
            compose.tap("排序")
            // Sort mode shows one drag handle per account.
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("拖动").fetchSemanticsNodes().size == 2 }
            val (h1, h2) = compose.onAllNodesWithContentDescription("拖动").fetchSemanticsNodes().map { it.boundsInRoot.top }
            compose.onAllNodesWithContentDescription("拖动")[0].performTouchInput {
                // Drags the first handle down one and a half row heights, so it lands past the
                // second row.
                down(center); moveBy(Offset(0f, (h2 - h1) * 1.5f)); up()
            }
            compose.tap("返回")
            // After leaving sort mode, Beta stays first.
            compose.waitUntil(5_000) { compose.above("Beta", "Acme") }
        }
        // A fresh launch must read the new order back from storage.
        launchApp().use { compose.waitUntil(5_000) { compose.above("Beta", "Acme") } }
    }
}

@RunWith(RobolectricTestRunner::class)
class AccountDetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun detailShowsTotpCodeWithCountdownAndHotpCodeForItsCounter() {
        // Computed before launch, as in the home tests, so a step rollover does not fail the
        // check.
        val before = totp(S1)
        launchApp().use { s ->
            s.seed("Acme", "alice"); s.seed("Beta", "bob", S2, OtpType.HOTP)
            compose.await("Acme", "Beta")
            compose.click("Acme")
            compose.awaitCode(before, S1)
            // The countdown "N 秒" (1..30) and its bar at N/30, read together until a tick is not between.
            compose.waitUntil(5_000) {
                // Finds the single node ending in " 秒" and parses the number in front of it; the
                // result is null if there is no such node, several, or no number.
                val n = compose.onAllNodes(hasText(" 秒", substring = true)).fetchSemanticsNodes().singleOrNull()
                    ?.config?.get(SemanticsProperties.Text)?.get(0)?.text?.removeSuffix(" 秒")?.toIntOrNull()
                // n!! cannot throw, because a null n already fails n in 1..30 and && stops there;
                // for n = 12 the bar must report 0.4 of 0..1.
                n in 1..30 && compose.has(hasProgressBarRangeInfo(ProgressBarRangeInfo(n!! / 30f, 0f..1f)))
            }
            compose.tap("返回")
            compose.click("Beta")
            // A new HOTP account shows the code for counter 0.
            compose.await(group(TOTPGenerator.generateHOTP(S2, 0)))
        }
    }

    @Test
    fun renameRefusesBlankAndNameOfSameUsersOtherAccount() {
        launchApp().use { s ->
            s.seed("Acme", "alice"); s.seed("Beta", "alice"); s.seed("Gamma", "bob")
            compose.await("Acme", "Beta")
            compose.click("Acme")
            compose.tap("账户设置")
            val field = hasSetTextAction()
            compose.await(field and hasText("Acme"))
            // A blank name is refused, and so is beta, which collides with alice's other account
            // Beta despite the different case.
            for ((name, error) in listOf(" " to "账户名不能为空", "beta" to "同账户和绑定号只能存在一个")) {
                compose.onNode(field).performTextReplacement(name)
                compose.click("保存")
                compose.await(error)
            }
            // The surrounding spaces are trimmed, giving Gamma, which is allowed because bob's
            // Gamma belongs to another user.
            compose.onNode(field).performTextReplacement(" Gamma ")
            compose.click("保存")
            compose.await("账户信息")
            // Gamma shown as text outside the edit field means the form has been saved and closed.
            compose.await(hasText("Gamma") and !field)
            compose.tap("返回")
            // The node must hold both Gamma and alice, which is the renamed account and not bob's.
            compose.await(hasText("Gamma") and hasText("alice"))
            assertTrue(!compose.has(hasText("Acme")))
        }
    }

    @Test
    fun deleteFromSettingsAfterConfirmReturnsHomeWithoutAccount() {
        launchApp().use { s ->
            s.seed("Acme", "alice"); s.seed("Beta", "bob")
            compose.await("Acme", "Beta")
            compose.click("Acme")
            compose.tap("账户设置")
            // Deleting from settings asks for confirmation first.
            compose.click("删除账户")
            compose.await("确认删除")
            compose.click("删除")
            // The add-account button shows that home is back.
            compose.await(hasContentDescription("添加账户"))
            compose.await("Beta")
            // The home list drops the account once the database's change reaches it.
            compose.waitUntil(5_000) { !compose.has(hasText("Acme")) }
        }
    }
}
