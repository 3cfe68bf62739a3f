/*
 * Runs two real bots against the local QQ platform and LLM servers from StandIns, so that real
 * conversations fill their memory. It then drives the memory tab and a bot's memory page. Stored
 * results are checked through BotHost.memoryList, polled with await, and screen changes are
 * awaited through waitFor. Both kinds of wait are needed because deletes and undos complete after
 * the click returns. The screen is 2400 dp tall so that every session row gets laid out.
 */
package com.dalralor.andbna.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.BotStore.llmApi
import com.dalralor.andbna.local.BotStore.llmKey
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.testing.StandIns
import com.dalralor.andbna.testing.await
import com.dalralor.andbna.testing.http
import com.dalralor.andbna.testing.showScreen
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The memory tab and a bot's memory page, over memory that the running bots write. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MemoryScreensTest {
    init { standin.AndroidKeyStore.install() }

    private val ctx = RuntimeEnvironment.getApplication()
    @get:Rule val standIns = StandIns()
    @get:Rule val rule = createEmptyComposeRule()

    /** Bots 甲 (1001) and 乙 (1002) online; users UA and UB talk to 甲, UC to 乙, and each gets its answer. */
    private fun botsWithMemory() {
        val qq = standIns.platform(ctx, "1001:s1", "1002:s2")
        ctx.llmApi = standIns.llm()
        ctx.llmKey = "k"
        BotStore.save(ctx, listOf(LocalBot("1001", "s1", enabled = true, name = "甲"), LocalBot("1002", "s2", enabled = true, name = "乙")))
        BotHost.startAll(ctx)
        // Each bot that is online adds one 已上线 to the snapshot, so two bots split it into three
        // parts.
        await("online", { BotHost.snapshot() }) { it.split("已上线").size == 3 }
        for ((appid, user, text) in listOf(Triple("1001", "UA", "今天好累"), Triple("1001", "UB", "明天见"), Triple("1002", "UC", "你好呀"))) {
            // Each POST to /send makes the platform deliver a private c2c message from that user
            // to that bot.
            http("http://127.0.0.1:$qq/send", """{"appid":"$appid","kind":"c2c","user_openid":"$user","content":"$text"}""")
        }
        // Waits until /sent holds a reply 收到：<text> for all three messages, so every exchange has
        // been answered before any screen opens.
        await("answers", { http("http://127.0.0.1:$qq/sent") }) { s -> listOf("今天好累", "明天见", "你好呀").all { "收到：$it" in s } }
    }

    /**
     * The set of session keys held in the bot's memory, such as pUA for user UA.
     */
    private fun keys(appid: String) = JSONArray(BotHost.memoryList(ctx, appid)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("key") }.toSet() }

    /**
     * With present set to false it waits for the text to disappear; substring matches status
     * messages that carry more text.
     */
    private fun waitFor(text: String, present: Boolean = true, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() == present }

    private fun showTab() = showScreen { LocalTextsContent(rememberMetrics(), 0.dp) {} }

    @Test fun sessionsAreListedPerBotEachWithItsDelete() {
        botsWithMemory()
        showTab()
        waitFor("私聊 · pUC")
        rule.onNodeWithText("甲").assertExists()
        rule.onNodeWithText("已启用 · 2 个会话").assertExists()
        rule.onNodeWithText("乙").assertExists()
        rule.onNodeWithText("已启用 · 1 个会话").assertExists()
        rule.onNodeWithText("私聊 · pUA").assertExists()
        rule.onNodeWithText("私聊 · pUB").assertExists()
        // Rows list 甲's two sessions first, so the third 删 belongs to 乙's only session, pUC.
        rule.onAllNodesWithText("删")[2].performClick()
        await("deleted", { keys("1002") }) { it.isEmpty() }
        waitFor("私聊 · pUC", present = false)
        assertEquals(setOf("pUA", "pUB"), keys("1001"))
    }

    @Test fun searchAndSenderFilterNarrowTheResultsWhichOpenTheirBotsPage() {
        botsWithMemory()
        var opened = ""
        showScreen { LocalTextsContent(rememberMetrics(), 0.dp) { opened = it } }
        waitFor("私聊 · pUC")
        rule.onNodeWithContentDescription("本地消息搜索").performTextInput("好累")
        waitFor("私聊 UA")
        rule.onNodeWithText("私聊 UB").assertDoesNotExist()
        rule.onNodeWithText("私聊 UC").assertDoesNotExist()
        val texts = rule.onNodeWithText("私聊 UA").fetchSemanticsNode().config[SemanticsProperties.Text]
        // The matched words must carry a Medium-weight span that covers exactly 好累.
        assertTrue(texts.any { t -> t.spanStyles.any { t.text.substring(it.start, it.end) == "好累" && it.item.fontWeight == FontWeight.Medium } })
        // Picking the sender filter UC 1 must show UC's session and hide UA's.
        rule.onNodeWithText("UC 1").performClick()
        waitFor("私聊 UC")
        rule.onNodeWithText("私聊 UA").assertDoesNotExist()
        rule.onNodeWithText("私聊 UC").performClick()
        // Clicking a result reports its bot's appid through the callback, here 乙's 1002.
        assertEquals("1002", opened)
    }

    @Test fun deleteTwoSelectedThenUndoBringsThemBack() {
        botsWithMemory()
        showTab()
        waitFor("私聊 · pUA")
        // A long press starts selection mode, after which a plain click adds pUB to the selection.
        rule.onNodeWithText("私聊 · pUA").performTouchInput { longClick() }
        rule.onNodeWithText("私聊 · pUB").performClick()
        rule.onNodeWithText("已选 2 项").assertExists()
        rule.onNodeWithContentDescription("删除").performClick()
        rule.onNodeWithText("删除 2 段").performClick()
        await("deleted", { keys("1001") }) { it.isEmpty() }
        waitFor("私聊 · pUA", present = false)
        waitFor("已删除 2 个会话", substring = true)
        rule.onNodeWithText("撤销").performClick()
        await("restored", { keys("1001") }) { it == setOf("pUA", "pUB") }
        waitFor("私聊 · pUA")
        // Deleting 甲's sessions must leave 乙's memory untouched.
        assertEquals(setOf("pUC"), keys("1002"))
    }

    @Test fun botPageDeletesOneUndoesAndClears() {
        botsWithMemory()
        showScreen { MemoryDetailContent(rememberMetrics(), "1001", 0.dp) }
        waitFor("私聊 · pUA")
        // Deletes the first session, which leaves one key, and then undoes it.
        rule.onAllNodesWithText("删")[0].performClick()
        await("one deleted", { keys("1001") }) { it.size == 1 }
        waitFor("撤销")
        rule.onNodeWithText("撤销").performClick()
        await("restored", { keys("1001") }) { it == setOf("pUA", "pUB") }
        // the undo is over once the page shows its result (it restarts the bot first)
        waitFor("已撤销", substring = true)
        // Clearing removes both of 甲's sessions while 乙 keeps pUC.
        rule.onNodeWithText("清空该 bot").performClick()
        await("cleared", { keys("1001") }) { it.isEmpty() }
        waitFor("私聊 · pUA", present = false)
        waitFor("已清空 2 个会话", substring = true)
        assertEquals(setOf("pUC"), keys("1002"))
    }
}
