/*
 * Walks OnboardingScreen page by page and checks what each step stores: the run mode in ModeStore,
 * the model and key in BotStore and llm.json, and the done flag in OnboardStore. Root availability
 * is set through DeviceState and read through RootHost.checkRoot. The root test restores both in
 * finally, so later tests start with no root.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalralor.andbna.data.OnboardStore
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.ModeStore
import com.dalralor.andbna.local.RootHost
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.testing.StandIns
import com.dalralor.andbna.testing.showScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.DeviceState

@RunWith(RobolectricTestRunner::class)
class OnboardingScreenTest {
    init { standin.AndroidKeyStore.install() }

    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val standIns = StandIns()
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Scrolls first, for entries lower down a page. click is used for buttons that are already on
     * screen.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun see(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun normalModeWalkSavesTheModelAndFinishes() {
        val api = standIns.llm("--key", "k")
        // A null root value means the root probe finds none, as the 没拿到 root (no root) page in the
        // second test shows.
        DeviceState.set("root", null)
        var finishedMode: RunMode? = null
        // As App.kt passes it (PullBack.poke left out: its supervisor thread would outlive the test).
        showScreen { OnboardingScreen { OnboardStore.markDone(ctx); finishedMode = ModeStore.initial(ctx) } }
        click("下一步")
        tap("普通模式")
        click("下一步")
        see("普通模式：不需要额外权限")
        click("下一步")
        // Text-entry nodes in order: index 0 takes the endpoint and index 1 takes the key.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(api)
        fields[1].performTextReplacement("k")
        tap("读取模型")
        see("deepseek-reasoner")
        tap("deepseek-reasoner")
        click("下一步")
        see("已配置")
        click("开始使用")
        rule.waitForIdle()
        // The finish callback ran markDone, so onboarding is no longer required, and
        // ModeStore.initial read NORMAL back.
        assertFalse(OnboardStore.required(ctx))
        assertEquals(RunMode.NORMAL, finishedMode)
        assertEquals(RunMode.NORMAL, ModeStore.get(ctx))
        with(BotStore) { assertEquals("deepseek-reasoner" to "k", ctx.llmModel to ctx.llmKey) }
        // Matches the literal JSON text, including the space after the colon. A change in how the
        // file is formatted would make this check fail.
        assertTrue(File(ctx.filesDir, "localbot/llm.json").readText().contains("\"model\": \"deepseek-reasoner\""))
    }

    @Test fun adbIsNotStoredUntilShizukuAndRootProbeFollowsSu() {
        val pkg = ctx.packageName
        DeviceState.set("root", null); RootHost.checkRoot()
        try {
            showScreen { OnboardingScreen {} }
            click("下一步")
            tap("ADB 模式")
            // Tapping ADB leaves ModeStore empty, while tapping root just below stores ROOT at
            // once.
            assertNull(ModeStore.get(ctx))
            tap("root 模式")
            assertEquals(RunMode.ROOT, ModeStore.get(ctx))
            click("下一步")
            see("没拿到 root")
            // Setting root to "" and re-checking moves the page from no root to root available but
            // not yet battery-whitelisted.
            DeviceState.set("root", "")
            tap("重新检测")
            see("root 已可用，但还没进电池白名单")
            tap("加入电池白名单")
            see("root 已可用，且已在电池白名单")
            // The whitelist button changed RootHost's real state, which finally undoes with
            // unwhitelist.
            assertTrue(RootHost.isWhitelisted(pkg))
        } finally {
            RootHost.unwhitelist(pkg); DeviceState.set("root", null); RootHost.checkRoot()
        }
    }
}
