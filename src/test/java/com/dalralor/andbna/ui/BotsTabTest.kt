/*
 * Renders the bot screens on their own through showScreen and checks that each edit lands in
 * BotStore or in the bot files that BotHost manages. The cases are adding a bot, flipping its
 * switch, deleting with undo and confirm, choosing a persona with its greetings and slot time, and
 * adding and removing scheduled tasks. Each test polls for a text or for store state, for up to 20
 * seconds, before it asserts. The key store setup in init comes before every test, since BotStore
 * encrypts secrets.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.testing.showScreen
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BotsTabTest {
    init { standin.AndroidKeyStore.install() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = rule.waitUntil(20_000) { shows(text) }
    /**
     * Finds the single editable text field that also matches the given matcher.
     */
    private fun field(m: SemanticsMatcher) = rule.onNode(hasSetTextAction() and m)

    @Test fun addedBotIsListed() {
        // adding and rev are Compose state, so the save callback can swap the add screen for the
        // list and bump rev, which is passed to BotsPage.
        var adding by mutableStateOf(true)
        var rev by mutableIntStateOf(0)
        showScreen {
            val m = rememberMetrics()
            if (adding) BotAddScreen(m, { adding = false }, { _: String -> rev += 1 }) else BotsPage(m, true, 0.dp, rev)
        }
        field(hasContentDescription("AppID")).performTextInput("1001")
        field(hasContentDescription("AppSecret")).performTextInput("sec")
        field(hasContentDescription("名字")).performTextInput("小一")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        await("AppID 1001")
        assertTrue(shows("小一"))
        // The new bot must be stored enabled, with exactly these fields, and every other LocalBot
        // field left at its default.
        assertEquals(listOf(LocalBot("1001", "sec", enabled = true, name = "小一")), BotStore.load(ctx))
    }

    @Test fun switchFollowsTheStore() {
        BotStore.upsert(ctx, LocalBot("1001", "sec"))
        showScreen { BotsPage(rememberMetrics(), true) }
        rule.waitUntil(20_000) { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(isToggleable()).performClick()
        // One click must persist enabled in the store, and the switch is then expected to show on,
        // following the store.
        rule.waitUntil(5_000) { BotStore.load(ctx).single().enabled }
        rule.onNode(isToggleable()).assertIsOn()
    }

    @Test fun deleteIsUndoneOrConfirmed() {
        BotStore.upsert(ctx, LocalBot("1001", "sec", name = "小一"))
        showScreen { BotsPage(rememberMetrics(), true) }
        await("删除")
        rule.onNodeWithText("删除").performClick()
        // The first delete is undone and a second one is left pending, so the bot must stay stored
        // until 确认 confirms it.
        rule.onNodeWithText("撤销").performClick()
        rule.onNodeWithText("删除").performClick()
        assertEquals(1, BotStore.load(ctx).size)
        rule.onNodeWithText("确认").performClick()
        await("还没有配置 bot")
        assertTrue(BotStore.load(ctx).isEmpty())
    }

    @Test fun editedPersonaAndSlotReachTheBotFiles() {
        BotHost.init(ctx)
        BotStore.upsert(ctx, LocalBot("1001", "sec", enabled = true))
        showScreen { BotEditScreen(rememberMetrics(), "1001") {} }
        rule.onNodeWithText("人格").performScrollTo().performClick()
        await("温柔学姐-完整")
        rule.onNodeWithText("温柔学姐-完整").performClick()
        await("用人格自带的问候")
        rule.onNodeWithText("用人格自带的问候").performScrollTo().performClick()
        await("早上好呀，今天也要记得吃早饭哦。\n早安～新的一天，慢慢来就好。")
        // The greeting slot's time field is found by its current text 07:30 and replaced with
        // 08:15.
        field(hasText("07:30")).performScrollTo().performTextReplacement("08:15")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("已保存", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // The files sit under filesDir/localbot/1001. persona_name.txt holds the chosen persona.
        // greetings.json holds the preset flag and the slot list, whose first slot must be 早安 at
        // 08:15 and not disabled.
        val dir = File(ctx.filesDir, "localbot/1001")
        assertEquals("温柔学姐-完整", File(dir, "persona_name.txt").readText().trim())
        val g = JSONObject(File(dir, "greetings.json").readText())
        val first = g.getJSONArray("slots").getJSONObject(0)
        assertTrue(g.getBoolean("preset"))
        assertEquals(listOf("早安", "08:15", false), listOf(first.getString("name"), first.getString("at"), first.getBoolean("disabled")))
        assertEquals("温柔学姐-完整", BotStore.load(ctx).single().persona)
    }

    @Test fun taskIsAddedThenDeleted() {
        BotHost.init(ctx)
        showScreen { TasksScreen(rememberMetrics(), "1001") {} }
        rule.onNodeWithText("添加一条").performClick()
        // The add form's first text field takes the target and the second one the message; the
        // task is expected to be stored with kind group.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("g-group-1")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("早上好")
        rule.onNodeWithText("保存").performClick()
        await("早上好")
        val task = JSONArray(BotHost.taskList(ctx)).getJSONObject(0)
        assertEquals(listOf("1001", "group", "g-group-1"), listOf(task.getString("appid"), task.getString("kind"), task.getString("target")))

        // the scheduler sends it and moves its `next` a day on in the file; the screen's later saves keep that
        val next = task.getDouble("next") + 86400
        assertEquals("", BotHost.taskSave(ctx, JSONArray().put(task.put("next", next)).toString()))
        rule.onNodeWithText("添加一条").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("g-group-2")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("晚安")
        rule.onNodeWithText("保存").performClick()
        await("晚安")

        // The second 删除 belongs to the newer task 晚安. Removing it must leave the first task with
        // the next value written above, so the screen must not write back its own older copy.
        rule.onAllNodesWithText("删除")[1].performClick()
        rule.waitUntil(20_000) { !shows("晚安") }
        val left = JSONArray(BotHost.taskList(ctx))
        assertEquals(listOf(1, next), listOf(left.length(), left.getJSONObject(0).getDouble("next")))
    }
}
