/*
 * Each test composes one page with showScreen, drives it by text, and checks the side effects
 * outside the UI: services started or stopped as Robolectric's shadow context records them,
 * ModeStore contents, and files written through the document picker. UI waits go through waitText,
 * which also pumps the main looper. Waits on values outside the UI go through await. The 2400dp
 * screen height in @Config lets the tall pages' buttons be clicked without scrolling.
 */
package com.dalralor.andbna.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotService
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.local.ModeStore
import com.dalralor.andbna.local.RootHost
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.testing.StandIns
import com.dalralor.andbna.testing.await
import com.dalralor.andbna.testing.showScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.DeviceState

/** Run control, mode pick, log and about, composed with the arguments App.kt gives them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class SecondaryPagesTest {
    init { standin.AndroidKeyStore.install() }

    private val ctx = RuntimeEnvironment.getApplication()
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val standIns = StandIns()
    @get:Rule val tmp = TemporaryFolder()

    @Test fun runControlRefusesRootWithoutItStartsRestartsSelfChecksAndReadsTheLog() {
        // With no root, picking root mode must be refused with a prompt and must leave ModeStore
        // empty.
        DeviceState.set("root", null); RootHost.checkRoot()
        BotHost.init(ctx)
        BotStore.save(ctx, listOf(LocalBot("1001", "s", enabled = true)))
        showScreen { HeroDetailScreen(rememberMetrics(), {}, {}) }
        rule.onNodeWithText("root 模式").performClick()
        rule.waitText("请授予 root 权限后重启应用")
        assertNull(ModeStore.get(ctx))

        // The one saved bot is enabled, so the count reads 1.
        rule.waitText("启用中的 bot：1 个")
        rule.onNodeWithText("启动").performClick()
        // Robolectric only records startService calls, and nextStartedService pops the oldest one.
        // So after the restart, the next stop and the next start are the restart's own.
        assertEquals(BotService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
        rule.onNodeWithText("重启").performClick()
        rule.waitText("已重启")
        assertEquals(BotService::class.java.name, shadowOf(ctx).nextStoppedService.component?.className)
        assertEquals(BotService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)

        rule.onNodeWithText("自检").performClick()
        rule.waitText("botpy ok", substring = true)
        rule.onNodeWithText("读日志").performClick()
        // Expects the last 600 characters of BotHost.logTail(120), or the empty-log message when
        // that tail is blank.
        rule.waitText(BotHost.logTail(120).takeLast(600).ifBlank { "日志是空的" })
    }

    @Test fun modePickHandsTheChosenModeOn() {
        DeviceState.set("root", null); RootHost.checkRoot()
        var picked: RunMode? = null
        showScreen { ModePickScreen(rememberMetrics(), RunMode.NORMAL, true, { picked = it; ModeStore.set(ctx, it) }, {}) }
        rule.onNodeWithText("root 模式").performClick()
        rule.waitText("请授予 root 权限后重启应用")
        // The refused root pick never reached the onPick lambda, so nothing was recorded or
        // stored.
        assertNull(picked)
        rule.onNodeWithText("普通模式").performClick()
        assertEquals(RunMode.NORMAL, ModeStore.get(ctx))
    }

    @Test fun logShowsTheTailRefreshesSavesToTheChosenFileAndShares() {
        // The bot is saved with a second value different from the one given to standIns.platform.
        // The test then waits for a 失败 (failure) line for [1001].
        standIns.platform(ctx, "1001:good")
        val act = showScreen { LogScreen(rememberMetrics()) {} }
        BotStore.save(ctx, listOf(LocalBot("1001", "wrong", enabled = true)))
        BotHost.startAll(ctx)
        // Waits until BotHost's log holds the failure before pressing 刷新 (refresh), so the
        // refreshed page must show it.
        await("failed", { BotHost.logTail(400) }) { it.contains("失败") }
        rule.onNodeWithText("刷新").performClick()
        rule.waitText("[1001] 失败", substring = true)

        rule.onNodeWithText("保存日志").performClick()
        // Saving starts an ACTION_CREATE_DOCUMENT request. The test answers it with a temporary
        // file's URI, as the picker would.
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        val out = tmp.newFile("log.txt")
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        rule.waitText("已导出", substring = true)
        assertTrue(out.readText().contains("[1001] 失败"))

        rule.onNodeWithText("分享日志").performClick()
        // Sharing starts an intent that wraps the real share intent in EXTRA_INTENT. The log text
        // is in that inner intent's EXTRA_TEXT.
        val share = shadowOf(act).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("[1001] 失败"))
    }

    @Test fun aboutShowsVersionDeviceAndPython() {
        BotHost.init(ctx); BotHost.probe()
        // Robolectric's compose environment resumes effects on worker threads and can drop the
        // invalidation of their first write: the page is recomposed each round (new Metrics).
        var round by mutableIntStateOf(0)
        showScreen { val m = rememberMetrics(); AboutScreen(m.copy(innerGap = m.innerGap + (round % 2).dp)) {} }
        val python = BotHost.pythonVersion()
        // Each poll bumps round, which recomposes the page with innerGap raised by 0 or 1 dp,
        // until the version text appears.
        await("about", { round++; rule.onAllNodesWithText("版本 1.0.4（1040）").fetchSemanticsNodes().size }) { it > 0 }
        rule.onNodeWithText(python).assertExists()
        // Robolectric's Build values make the device line the word robolectric twice.
        rule.onNodeWithText("robolectric robolectric").assertExists()
        assertFalse(python.isBlank())
    }
}
