/*
 * A JUnit rule and helpers for tests that run the app's bots against local python3 servers.
 * standIn launches a script and reads the port it prints, and platform and llm wrap the two
 * scripts in stubs/. http sends a plain GET or a JSON POST, and await polls a value until a
 * condition holds. After each test the rule stops all bots through BotHost before it kills every
 * process it started.
 */
package com.dalralor.andbna.testing

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.chaquo.python.Python
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.ui.AndbnATheme
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/** The stand-in servers of stubs/ run as python3 for one test; stopped (with the bots) after it. */
class StandIns : ExternalResource() {
    /**
     * Every process that standIn started, so after() can end them all.
     */
    private val procs = mutableListOf<Process>()

    override fun after() {
        BotHost.stopAll()
        procs.forEach { it.destroyForcibly().waitFor(5, TimeUnit.SECONDS) }
    }

    /** Starts a stand-in script and returns the port it printed. */
    fun standIn(vararg args: String): Int {
        val p = ProcessBuilder("python3", *args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        procs += p
        // The first stdout line is read on another thread, so a script that never prints fails the
        // test after 10 seconds instead of hanging it; a line such as "port 8123" gives 8123.
        val line = CompletableFuture.supplyAsync { p.inputStream.bufferedReader().readLine() }.get(10, TimeUnit.SECONDS)
        return line.removePrefix("port ").trim().toInt()
    }

    /** The QQ platform stand-in with these APPID:SECRET pairs; Python started and botpy pointed at it. */
    fun platform(ctx: Context, vararg bots: String): Int {
        // Each APPID:SECRET pair becomes its own --bot argument, so "1001:s1" is passed as --bot
        // 1001:s1.
        val port = standIn("stubs/qq_platform.py", *bots.flatMap { listOf("--bot", it) }.toTypedArray())
        BotHost.init(ctx)
        BotHost.probe()
        val py = Python.getInstance()
        // os.environ is reached through builtins.getattr, and both endpoints are set after
        // BotHost.init and probe, so botpy inside the embedded Python sends its token and API
        // requests to the local server.
        val env = py.getModule("builtins").callAttr("getattr", py.getModule("os"), "environ")
        env.callAttr("__setitem__", "BOTPY_TOKEN_URL", "http://127.0.0.1:$port/app/getAppAccessToken")
        env.callAttr("__setitem__", "BOTPY_API_BASE", "http://127.0.0.1:$port")
        return port
    }

    /** The OpenAI-compatible API stand-in; returns its base address. */
    fun llm(vararg args: String): String = "http://127.0.0.1:" + standIn("stubs/llm_api.py", *args)
}

fun http(url: String, body: String? = null): String {
    val c = URL(url).openConnection() as HttpURLConnection
    c.connectTimeout = 5000
    c.readTimeout = 5000
    // Without a body the request stays a GET; with one it goes out as a JSON POST.
    if (body != null) {
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    return c.inputStream.bufferedReader().use { it.readText() }
}

/** Polls [get] until [ok] holds (20 s at most). */
fun <T> await(what: String, get: () -> T, ok: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        val v = get()
        if (ok(v)) return v
        if (System.currentTimeMillis() > end) fail("$what: $v")
        Thread.sleep(100)
    }
}

/** Shows [content] in an activity under the app's theme, as the app's activity does; find nodes with createEmptyComposeRule(). */
fun showScreen(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { it.setContent { AndbnATheme(content) } }
