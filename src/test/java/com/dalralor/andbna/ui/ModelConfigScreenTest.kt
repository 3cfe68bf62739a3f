/*
 * Drives ModelConfigScreen under Robolectric and checks what its 保存 (save) button writes to
 * localbot/llm.json in the app's files directory. Each test composes the screen through show() and
 * works it by visible text or content description. Most tests end in saved(), which clicks save
 * and waits for idle before it reads the file, so the file is read only after the screen has
 * written it. The API key is checked through BotStore, not through the JSON.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.testing.StandIns
import com.dalralor.andbna.testing.showScreen
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelConfigScreenTest {
    /**
     * Runs in the constructor, so it is in place before JUnit applies the rules and runs any test
     * body.
     */
    init { standin.AndroidKeyStore.install() }
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val standIns = StandIns()
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private fun show() = showScreen { ModelConfigScreen(rememberMetrics()) {} }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Polls for up to 20 seconds for any node whose text contains the given text, so results that
     * appear after the screen's background work are still found. On timeout, waitUntil throws and
     * the test fails.
     */
    private fun see(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun saved(): JSONObject {
        click("保存")
        rule.waitForIdle()
        return JSONObject(File(ctx.filesDir, "localbot/llm.json").readText())
    }

    @Test fun modelListsAreReadPickedIntoMainAndSlotAndSaved() {
        val api = standIns.llm("--key", "k")
        show()
        rule.onNodeWithContentDescription("接口地址").performTextInput(api)
        rule.onNodeWithContentDescription("API Key").performTextInput("k")
        // The screen has two 读取模型 (read models) buttons. Index 0 fills the main model and index 1
        // fills the vision model, as the dialog titles awaited next show.
        rule.onAllNodesWithText("读取模型")[0].performScrollTo().performClick()
        see("选择主模型")
        click("deepseek-reasoner")
        rule.onAllNodesWithText("读取模型")[1].performScrollTo().performClick()
        see("选择识图模型")
        click("mini-vision")
        val json = saved()
        // The three keys must hold, in order, the typed endpoint, the main-model pick and the
        // vision-model pick.
        assertEquals(listOf(api, "deepseek-reasoner", "mini-vision"), listOf("api", "model", "vision_model").map(json::getString))
        // The key typed as "k" must be kept in BotStore and left out of the JSON file.
        assertFalse(json.has("api_key"))
        assertEquals("k", with(BotStore) { ctx.llmKey })
    }

    @Test fun presetEffortIsVerifiedAgainstTheApiAndSaved() {
        val api = standIns.llm("--key", "k")
        with(BotStore) { ctx.llmApi = api; ctx.llmKey = "k" }
        BotHost.init(ctx) // set by the status page / bot service in the app; this screen alone does not
        show()
        // Opens the effort picker. Its unset choice means the request body carries no effort
        // field.
        click("不指定 = 请求体不带该字段")
        rule.onNodeWithText("High").performClick()
        click("验证思考强度")
        see("通过：high 可用，返回了思考内容")
        assertEquals("high", saved().getString("reasoning_effort"))
    }

    @Test fun readingWithoutAnEndpointShowsTheErrorInstead() {
        show()
        rule.onAllNodesWithText("读取模型")[0].performScrollTo().performClick()
        see("先填「接口地址」和「API Key」，再读取模型")
    }

    @Test fun contextWindowAndWebSearchSettingsAreSaved() {
        show()
        // The picker shows 128K as 131072 tokens, so picking 256K must save 262144, which is 256 ×
        // 1024.
        click("当前 128K（131072）")
        rule.onNodeWithText("256K").performClick()
        // Clicking the enabled web-search row turns search off, which is why false is asserted
        // below. The provider, base URL and auth fields are still saved.
        click("已开启 · #搜 / #读 与自动搜索都可用")
        click("DeepSeek 官方（默认）（用主模型 Key 调 /v1/tools）")
        rule.onNodeWithText("SearXNG 自建").performClick()
        rule.onNodeWithContentDescription("搜索地址").performScrollTo().performTextInput("https://searx.example.com")
        val json = saved()
        assertEquals(262144, json.getInt("context_window"))
        assertFalse(json.getBoolean("web_search_enabled"))
        assertEquals(listOf("searxng", "https://searx.example.com", "none"),
            listOf("search_provider", "search_base", "search_auth").map(json::getString))
    }
}
