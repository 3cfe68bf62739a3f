/*
 * Starts MainActivity on a tall 400 by 2400 dp screen and drives it through the compose rule. It
 * covers the onboarding gate on first start, the bottom tabs and their routes with back
 * navigation, and the Material frame, chosen either in stored settings or on the settings row. It
 * also covers the page scale dialog and opening a memory search result. Most tests first call
 * onboarded, so the gate is skipped and one bot named 甲 exists. waitFor allows up to 20 seconds
 * for a text to appear.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalralor.andbna.MainActivity
import com.dalralor.andbna.data.OnboardStore
import com.dalralor.andbna.data.SettingsRepositoryImpl
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.local.ModeStore
import com.dalralor.andbna.local.RunMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The whole app as MainActivity starts it: the onboarding gate, the tabs, the routes and back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class AppTest {
    init { standin.AndroidKeyStore.install() }
    private val ctx: Context = RuntimeEnvironment.getApplication()
    @get:Rule val rule = createEmptyComposeRule()

    private fun start(): ComponentActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Polls fetchSemanticsNodes instead of asserting, so the wait keeps going while the text is
     * absent and does not fail when several nodes match.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Material's NavigationBar marks its current tab selected; the Miuix floating bar does not (both top bars show the subtitle). */
    private fun materialFrameShown() = rule.onNode(isSelected()).assertExists()

    /** A finished onboarding in normal mode, with one enabled bot (no secret, so nothing auto-starts). */
    private fun onboarded(uiMode: UiMode = UiMode.Miuix) {
        OnboardStore.markDone(ctx)
        ModeStore.set(ctx, RunMode.NORMAL)
        UiModeStore.set(ctx, uiMode)
        BotStore.save(ctx, listOf(LocalBot("1001", "", enabled = true, name = "甲")))
    }

    @Test fun firstStartShowsOnboardingAndFinishingItOpensTheTabs() {
        start()
        rule.onNodeWithText("跳过").performClick()
        waitFor("设置")
        rule.onNodeWithText("跳过").assertDoesNotExist()
        assertFalse(OnboardStore.required(ctx))
    }

    @Test fun bottomBarOpensTheTabsWhoseRowsOpenTheirPagesAndBackReturns() {
        onboarded()
        val activity = start()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("运行模式").performClick()
        waitFor("选择运行模式")
        // Back goes through the activity's dispatcher, as the system back key does, and must pop
        // only the route, leaving the settings tab showing.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("运行模式")
        rule.onNodeWithText("选择运行模式").assertDoesNotExist()

        rule.onNodeWithText("机器人").performClick()
        rule.onNodeWithText("定时消息").performClick()
        waitFor("添加一条")
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("定时消息")
        rule.onNodeWithText("添加一条").assertDoesNotExist()
    }

    @Test fun materialTopBarSaysTheModeAndTheEnabledBots() {
        onboarded(UiMode.Material)
        start()
        // The subtitle joins the run mode with the count of enabled bots, and onboarded saved
        // exactly one.
        waitFor("本机托管 · 1 个 bot")
        materialFrameShown()
    }

    @Test fun choosingMaterialOnTheSettingsRowShowsTheMaterialFrame() {
        onboarded()
        start()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("界面风格").performClick()
        rule.onNodeWithText("Material").performClick()
        waitFor("本机托管 · 1 个 bot")
        materialFrameShown()
    }

    @Test fun pageScaleSetThroughTheDialogScalesTheContentsDensity() {
        onboarded()
        start()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("主题设置").performClick()
        waitFor("页面缩放")
        // The back icon's size is in dp only (text sizes are not measured on this host).
        fun iconWidth() = rule.onNodeWithContentDescription("返回").fetchSemanticsNode().size.width
        val before = iconWidth()
        rule.onNodeWithText("页面缩放", useUnmergedTree = true).performClick() // the title: the row's middle is on its slider
        // The dialog's only text field takes a percentage, so 80 must become a pageScale of 0.8.
        rule.onNode(hasSetTextAction()).performTextReplacement("80")
        rule.onNodeWithText("OK").performClick()
        // The dialog counts as closed once its range hint is no longer shown.
        rule.onNodeWithText("80% - 110%").assertDoesNotExist()
        assertEquals(0.8f, SettingsRepositoryImpl().pageScale)
        // With density scaled by 0.8, an icon 48 px wide would shrink to 38.4 px; the 1 px
        // tolerance absorbs rounding.
        assertEquals(before * 0.8f, iconWidth().toFloat(), 1f)
    }

    @Test fun memoryPageOfASearchResultIsTitledWithItsBotsName() {
        onboarded()
        BotHost.init(ctx)
        // Writes one private-chat memory entry for bot 1001 directly into its data directory,
        // under key pU1 with sender U1, so the search finds it without any bot running.
        File(BotHost.dataDir(ctx), "1001").apply { mkdirs() }.resolve("memory.json")
            .writeText("""{"pU1":[{"role":"user","who":"U1","text":"今天好累","t":1}]}""")
        start()
        rule.onNodeWithText("记忆").performClick()
        rule.onNodeWithContentDescription("本地消息搜索").performTextInput("好累")
        waitFor("私聊 U1")
        rule.onNodeWithText("私聊 U1").performClick()
        waitFor("这个 bot 的全部记忆")
        // The page must show the bot's saved name 甲, not only its appid.
        waitFor("甲")
    }
}
