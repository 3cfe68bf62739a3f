/*
 * Drives the bot host end to end under Robolectric. The StandIns rule provides a platform port and
 * an LLM endpoint, settings point the bot at them, and BotHost or BotService starts the bots.
 * Tests poll with await on the snapshot, the log tail or the platform's /sent endpoint, so their
 * timing rests on polling rather than callbacks. Other tests cover memory delete, undo and clear,
 * task saving and the runtime probe.
 */
package com.dalralor.andbna.local

import com.dalralor.andbna.local.BotStore.llmApi
import com.dalralor.andbna.local.BotStore.llmKey
import com.dalralor.andbna.local.BotStore.llmModel
import com.dalralor.andbna.local.BotStore.replyJudge
import com.dalralor.andbna.testing.StandIns
import com.dalralor.andbna.testing.await
import com.dalralor.andbna.testing.http
import com.dalralor.andbna.ui.SettingsPrefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** bot_runner driven through BotHost / BotService, against the stand-ins in stubs/ run as python3. */
@RunWith(RobolectricTestRunner::class)
class BotRunnerTest {
    init { standin.AndroidKeyStore.install() }

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * As a JUnit rule it is applied around each test.
     */
    @get:Rule val standIns = StandIns()

    @Test fun serviceBringsBotOnlineAndItAnswersGroupMessageWithLlm() {
        // "1001:good" matches the appid and secret of the LocalBot saved below; the returned value
        // is the port used for /send and /sent.
        val qq = standIns.platform(ctx, "1001:good")
        // The LLM endpoint is started expecting key k1, and the bot is given the same key.
        ctx.llmApi = standIns.llm("--key", "k1")
        ctx.llmKey = "k1"
        BotStore.save(ctx, listOf(LocalBot("1001", "good", persona = "温柔学姐-完整", enabled = true)))
        // startCommand(0, 1) passes flags 0 and start id 1, as on a first start of the service.
        val svc = Robolectric.buildService(BotService::class.java).create().startCommand(0, 1)
        await("online", { BotHost.snapshot() }) { it.contains("已上线") }

        http("http://127.0.0.1:$qq/send", """{"kind":"group","group_openid":"G1","user_openid":"U1","content":"今天好累"}""")
        val sent = await("reply", { http("http://127.0.0.1:$qq/sent") }) { it.contains("收到：今天好累") }
        // The reply must carry the persona name and the target group G1.
        assertTrue(sent, sent.contains("温柔学姐") && sent.contains("\"G1\""))
        // Group memory is stored under g followed by the group openid.
        assertTrue(BotHost.memoryList(ctx, "1001").contains("\"gG1\""))

        svc.destroy()
        // Destroying the service must stop the host.
        await("stopped", { BotHost.isRunning() }) { !it }
    }

    @Test fun randomJudgeInterjectsInGroupUpToDailyLimit() {
        val qq = standIns.platform(ctx, "1001:good")
        ctx.llmApi = standIns.llm()
        ctx.replyJudge = "random"
        // With chat_prob 0, a message without at gets no reply, while an at message still does.
        SettingsPrefs.put(ctx, "chat_prob", "0")
        BotStore.save(ctx, listOf(LocalBot("1001", "good", enabled = true)))
        BotHost.startAll(ctx)
        await("online", { BotHost.snapshot() }) { it.contains("已上线") }
        fun send(text: String, at: Boolean) = http("http://127.0.0.1:$qq/send",
            """{"kind":"group","group_openid":"G1","user_openid":"U1","content":"$text","at":$at}""")
        fun answered(text: String) = await(text, { http("http://127.0.0.1:$qq/sent") }) { it.contains("收到：$text") }

        send("一", false)
        send("二", true)
        // This is checked once 二 is answered, so 一, sent earlier, had its turn and got no reply.
        assertFalse(answered("二").contains("收到：一"))

        SettingsPrefs.put(ctx, "chat_prob", "1")
        SettingsPrefs.put(ctx, "daily_limit", "1")
        // startAll is called again after the settings change, before the next messages.
        BotHost.startAll(ctx)
        send("三", false)
        // With probability 1 and a limit of 1, 三 uses up the day's single interjection.
        answered("三")
        send("四", false)
        send("五", true)
        // 四 is over the limit and is skipped; 五, sent with at, is still answered.
        assertFalse(answered("五").contains("收到：四"))
    }

    @Test fun modelSavedWhileBotRunsIsAskedForNext() {
        val qq = standIns.platform(ctx, "1001:good")
        ctx.llmApi = standIns.llm()
        // The LLM endpoint reports this model as missing, so the log shows that error and no reply
        // is sent.
        ctx.llmModel = "gone-model"
        BotStore.save(ctx, listOf(LocalBot("1001", "good", enabled = true)))
        BotHost.startAll(ctx)
        await("online", { BotHost.snapshot() }) { it.contains("已上线") }
        val send = """{"kind":"c2c","user_openid":"U1","content":"在吗"}"""
        http("http://127.0.0.1:$qq/send", send)
        await("404", { BotHost.logTail() }) { it.contains("model gone-model does not exist") }

        ctx.llmModel = "deepseek-reasoner"
        // The config is written while the bot runs, and the next message must use the new model
        // without a restart.
        BotStore.writeLlmJson(ctx)
        http("http://127.0.0.1:$qq/send", send)
        await("reply", { http("http://127.0.0.1:$qq/sent") }) { it.contains("收到：在吗") }
    }

    @Test fun wrongSecretGivesFailedStateNotCrash() {
        standIns.platform(ctx, "1001:good")
        BotStore.save(ctx, listOf(LocalBot("1001", "wrong", enabled = true)))
        // A mismatched secret must not show 异常 in startAll's text; the bot should instead reach
        // the 失败 state.
        assertFalse(BotHost.startAll(ctx).contains("异常"))
        await("failed", { BotHost.snapshot() }) { it.contains("失败") }
        assertTrue(BotHost.stateText().contains("失败"))
    }

    @Test fun memoryDeleteUndoAndClearGoThroughMemoryRepo() = runBlocking {
        BotHost.init(ctx)
        // Two memory keys are seeded, gA and pB, each holding one message.
        File(BotHost.dataDir(ctx), "1001").apply { mkdirs() }.resolve("memory.json").writeText(
            """{"gA":[{"role":"user","who":"u1","text":"hi","t":1}],"pB":[{"role":"user","who":"u2","text":"yo","t":2}]}""")
        fun keys() = JSONArray(BotHost.memoryList(ctx, "1001")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("key") }.toSet() }

        val del = MemoryRepo.deleteMany(ctx, "1001", listOf("gA"))
        // A delete must report both ok and that it can be undone.
        assertTrue(del.text, del.ok && del.undo)
        assertEquals(setOf("pB"), keys())
        assertTrue(MemoryRepo.undo(ctx, "1001").ok)
        assertEquals(setOf("gA", "pB"), keys())
        assertTrue(MemoryRepo.clear(ctx, "1001").ok)
        assertEquals(emptySet<String>(), keys())
        // After clear there is nothing to undo, so a further undo fails.
        assertFalse(MemoryRepo.undo(ctx, "1001").ok)
    }

    @Test fun savedTaskIsListedBack() {
        BotHost.init(ctx)
        val task = """[{"id":"t1","appid":"1001","kind":"group","target":"gG1","text":"早","next":1.0E10,"enabled":true}]"""
        // An empty string means the save succeeded; a failure returns a non-blank message.
        assertEquals("", BotHost.taskSave(ctx, task))
        assertEquals("t1", JSONArray(BotHost.taskList(ctx)).getJSONObject(0).getString("id"))
        // A JSON object instead of an array is refused.
        assertTrue(BotHost.taskSave(ctx, "{}").isNotBlank())
    }

    @Test fun probePasses() {
        BotHost.init(ctx)
        val lines = BotHost.probe().lines()
        // The first line must report python 3, another line must read botpy ok, and no line may
        // carry the ✗ mark.
        assertTrue(lines.toString(), lines[0].startsWith("python 3") && "botpy ok" in lines && lines.none { "✗" in it })
    }
}
