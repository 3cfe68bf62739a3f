/*
 * Exercises StatusPage in normal, root and ADB modes, and defines waitText, which the other UI
 * tests in this package also use. Each test sets device conditions through DeviceState (root,
 * shizuku and deviceidle), then drives the page by text and checks started services, ModeStore and
 * the whitelist file. Tests that change root or Shizuku reset them in finally, so the next test
 * starts without them. whitelist reads the deviceidle file under DeviceState.dir and gives empty
 * text when the file is absent.
 */
package com.dalralor.andbna.ui

import android.Manifest
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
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
import com.dalralor.andbna.local.ShizukuShell
import com.dalralor.andbna.testing.StandIns
import com.dalralor.andbna.testing.showScreen
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rikka.shizuku.Shizuku
import standin.DeviceState
import standin.ShizukuServer

/**
 * Waits (20 s) for [text], moving the compose clock and the main looper's clock (Shizuku answers come
 * through it). State written by effects is handed on as the app's snapshot manager does: after the first
 * test of a class, Robolectric's reset main looper has dropped the one Compose started.
 */
fun ComposeTestRule.waitText(text: String, substring: Boolean = false) {
    // Uses a wall-clock deadline because the loop itself moves the compose clock.
    val end = System.currentTimeMillis() + 20_000
    while (onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()) {
        // On timeout, the message includes the whole semantics tree, showing what was on screen
        // instead.
        if (System.currentTimeMillis() > end) fail("not shown: $text\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        // Sends pending snapshot apply notifications, so state written off the UI thread
        // invalidates the composition.
        Snapshot.sendApplyNotifications()
        mainClock.advanceTimeBy(50)
        // Moves both clocks 50 ms per round, plus a short real sleep so background threads can
        // post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
    }
}

/** The status tab as App.kt composes it: StatusPage(visible, inset, onOpenDetail, mode). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class StatusPageTest {
    init { standin.AndroidKeyStore.install() }

    private val ctx = RuntimeEnvironment.getApplication()
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val standIns = StandIns()
    private val whitelist get() = File(DeviceState.dir, "deviceidle").takeIf { it.exists() }?.readText() ?: ""

    @Test fun startShowsRunningWithLiveStateAndStopShowsStopped() {
        standIns.platform(ctx, "1001:good")
        ModeStore.set(ctx, RunMode.NORMAL)
        val act = showScreen { StatusPage(true, 0.dp, {}, RunMode.NORMAL) }
        // The page is composed before any bot is saved. It first shows 未运行 (not running), and 启动
        // (start) becomes enabled once the saved bot is picked up.
        rule.waitText("未运行")
        BotStore.save(ctx, listOf(LocalBot("1001", "good", enabled = true)))
        // assertIsEnabled throws until the button is enabled, and runCatching turns that into the
        // poll's condition.
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithText("启动").assertIsEnabled() }.isSuccess }

        rule.onNodeWithText("启动").performClick()
        // Starting requests POST_NOTIFICATIONS, and single() checks it is the only permission
        // requested.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        val started = shadowOf(ctx).nextStartedService
        assertEquals(BotService::class.java.name, started.component?.className)
        // Robolectric only records startService, so the test builds BotService from the recorded
        // intent and drives create and startCommand itself.
        val svc = Robolectric.buildService(BotService::class.java, started).create().startCommand(0, 1)
        rule.waitText("运行中")
        rule.waitText("已运行 不到 1 分钟")
        // The 1 next to the 启用 bot label is the count of enabled bots.
        rule.onNode(hasText("1") and hasAnySibling(hasText("启用 bot"))).assertExists()
        rule.waitText("未启用（普通模式）")
        rule.onNodeWithText(BotHost.dataDir(ctx).absolutePath).assertExists()

        rule.onNodeWithText("停止").performClick()
        rule.waitText("未运行")
        assertEquals(BotService::class.java.name, shadowOf(ctx).nextStoppedService.component?.className)
        // Destroys the service built above, since nothing else ends it.
        svc.destroy()
    }

    @Test fun entryStartsTheServiceWhenACompleteBotIsEnabled() {
        // An enabled bot with both fields set makes the page start the service on entry and show
        // 启动中 (starting).
        BotStore.save(ctx, listOf(LocalBot("1001", "s", enabled = true)))
        showScreen { StatusPage(true, 0.dp, {}, RunMode.NORMAL) }
        rule.waitText("启动中")
        assertEquals(BotService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
    }

    @Test fun selfCheckShowsTheVerdictAndCanRunAgain() {
        BotHost.init(ctx)
        showScreen { StatusPage(true, 0.dp, {}, RunMode.NORMAL) }
        rule.onNodeWithText("自检").performClick()
        rule.waitText("自检通过：python", substring = true)
        rule.onNodeWithText("自检").assertIsEnabled()
    }

    @Test fun modePickedInRunControlIsStoredAndTheRootCardWhitelists() {
        // An empty root value lets checkRoot pass, as the next line asserts.
        DeviceState.set("root", ""); DeviceState.set("deviceidle", null)
        try {
            assertTrue(RootHost.checkRoot())
            var mode by mutableStateOf(RunMode.NORMAL)
            var detail by mutableStateOf(true)
            showScreen {
                val m = rememberMetrics()
                if (detail) HeroDetailScreen(m, { detail = false }, { mode = it })
                else StatusPage(true, 0.dp, { detail = true }, mode)
            }
            rule.onNodeWithText("root 模式").performClick()
            assertEquals(RunMode.ROOT, ModeStore.get(ctx))
            // ← fires HeroDetailScreen's first callback, which clears detail. StatusPage is then
            // composed with the mode the second callback stored.
            rule.onNodeWithText("←").performClick()

            // The root card appears for ROOT mode and reports uid 0.
            rule.waitText("已获得 root（uid 0）")
            rule.onNodeWithText("资源占用").assertExists()
            rule.onNodeWithText("加白名单").performClick()
            rule.waitText("已加入")
            // whitelist re-reads the file on every access, so it sees both the addition and the
            // later removal.
            assertTrue(whitelist.contains(ctx.packageName))
            rule.onNodeWithText("移出").performClick()
            rule.waitText("未加入")
            assertFalse(whitelist.contains(ctx.packageName))
        } finally {
            DeviceState.set("root", null); RootHost.checkRoot()
        }
    }

    @Test fun adbCardAuthorizesConnectsTheShellAndWhitelists() {
        // With shizuku set to allow, attach is asserted to succeed. The card then first shows
        // Shizuku running but this app not yet authorized.
        DeviceState.set("shizuku", "allow"); DeviceState.set("deviceidle", null)
        try {
            assertTrue(ShizukuServer.attach(ctx))
            ModeStore.set(ctx, RunMode.ADB)
            showScreen { StatusPage(true, 0.dp, {}, RunMode.ADB) }
            rule.waitText("Shizuku 在运行，本 App 未授权")
            rule.onNodeWithText("授权").performClick()
            rule.waitText("已授权，可以做后台豁免")
            rule.onNodeWithText("连接 shell").performClick()
            rule.waitText("UserService 已连上（bound=true）")
            rule.onNodeWithText("加白名单").performClick()
            // Waits for text containing done before checking the whitelist file.
            rule.waitText("done", substring = true)
            assertTrue(whitelist.contains(ctx.packageName))
        } finally {
            // Unbinds the shell and clears both device settings, even when an assertion failed.
            ShizukuShell.unbind("test end"); DeviceState.set("shizuku", null); DeviceState.set("deviceidle", null)
            Shizuku.onBinderReceived(null, ctx.packageName) // as when the app's process ends: the next test starts without Shizuku
        }
    }
}
