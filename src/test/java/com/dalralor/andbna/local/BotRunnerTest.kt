package com.dalralor.andbna.local

import com.chaquo.python.Python
import com.dalralor.andbna.local.BotStore.llmApi
import com.dalralor.andbna.local.BotStore.llmKey
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
    private val procs = mutableListOf<Process>()

    @After fun stop() {
        BotHost.stopAll()
        procs.forEach { it.destroyForcibly().waitFor(5, TimeUnit.SECONDS) }
    }

    /** Starts a stand-in script and returns the port it printed. */
    private fun standIn(vararg args: String): Int {
        val p = ProcessBuilder("python3", *args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        procs += p
        val line = CompletableFuture.supplyAsync { p.inputStream.bufferedReader().readLine() }.get(10, TimeUnit.SECONDS)
        return line.removePrefix("port ").trim().toInt()
    }

    /** The QQ platform stand-in with these APPID:SECRET pairs; Python started and botpy pointed at it. */
    private fun platform(vararg bots: String): Int {
        val port = standIn("stubs/qq_platform.py", *bots.flatMap { listOf("--bot", it) }.toTypedArray())
        BotHost.init(ctx)
        BotHost.probe()
        val py = Python.getInstance()
        val env = py.getModule("builtins").callAttr("getattr", py.getModule("os"), "environ")
        env.callAttr("__setitem__", "BOTPY_TOKEN_URL", "http://127.0.0.1:$port/app/getAppAccessToken")
        env.callAttr("__setitem__", "BOTPY_API_BASE", "http://127.0.0.1:$port")
        return port
    }

    private fun http(url: String, body: String? = null): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 5000
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    private fun <T> await(what: String, get: () -> T, ok: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            val v = get()
            if (ok(v)) return v
            if (System.currentTimeMillis() > end) fail("$what: $v")
            Thread.sleep(100)
        }
    }

    @Test fun serviceBringsBotOnlineAndItAnswersGroupMessageWithLlm() {
        val qq = platform("1001:good")
        val llm = standIn("stubs/llm_api.py", "--key", "k1")
        ctx.llmApi = "http://127.0.0.1:$llm"
        ctx.llmKey = "k1"
        BotStore.save(ctx, listOf(LocalBot("1001", "good", persona = "温柔学姐-完整", enabled = true)))
        val svc = Robolectric.buildService(BotService::class.java).create().startCommand(0, 1)
        await("online", { BotHost.snapshot() }) { it.contains("已上线") }

        http("http://127.0.0.1:$qq/send", """{"kind":"group","group_openid":"G1","user_openid":"U1","content":"今天好累"}""")
        val sent = await("reply", { http("http://127.0.0.1:$qq/sent") }) { it.contains("收到：今天好累") }
        assertTrue(sent, sent.contains("温柔学姐") && sent.contains("\"G1\""))
        assertTrue(BotHost.memoryList(ctx, "1001").contains("\"gG1\""))

        svc.destroy()
        await("stopped", { BotHost.isRunning() }) { !it }
    }

    @Test fun wrongSecretGivesFailedStateNotCrash() {
        platform("1001:good")
        BotStore.save(ctx, listOf(LocalBot("1001", "wrong", enabled = true)))
        assertFalse(BotHost.startAll(ctx).contains("异常"))
        await("failed", { BotHost.snapshot() }) { it.contains("失败") }
        assertTrue(BotHost.stateText().contains("失败"))
    }

    @Test fun memoryDeleteUndoAndClearGoThroughMemoryRepo() = runBlocking {
        BotHost.init(ctx)
        File(BotHost.dataDir(ctx), "1001").apply { mkdirs() }.resolve("memory.json").writeText(
            """{"gA":[{"role":"user","who":"u1","text":"hi","t":1}],"pB":[{"role":"user","who":"u2","text":"yo","t":2}]}""")
        fun keys() = JSONArray(BotHost.memoryList(ctx, "1001")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("key") }.toSet() }

        val del = MemoryRepo.deleteMany(ctx, "1001", listOf("gA"))
        assertTrue(del.text, del.ok && del.undo)
        assertEquals(setOf("pB"), keys())
        assertTrue(MemoryRepo.undo(ctx, "1001").ok)
        assertEquals(setOf("gA", "pB"), keys())
        assertTrue(MemoryRepo.clear(ctx, "1001").ok)
        assertEquals(emptySet<String>(), keys())
        assertFalse(MemoryRepo.undo(ctx, "1001").ok)
    }

    @Test fun savedTaskIsListedBack() {
        BotHost.init(ctx)
        val task = """[{"id":"t1","appid":"1001","kind":"group","target":"gG1","text":"早","next":1.0E10,"enabled":true}]"""
        assertEquals("", BotHost.taskSave(ctx, task))
        assertEquals("t1", JSONArray(BotHost.taskList(ctx)).getJSONObject(0).getString("id"))
        assertTrue(BotHost.taskSave(ctx, "{}").isNotBlank())
    }

    @Test fun probePasses() {
        BotHost.init(ctx)
        val lines = BotHost.probe().lines()
        assertTrue(lines.toString(), lines[0].startsWith("python 3") && "botpy ok" in lines && lines.none { "✗" in it })
    }
}
