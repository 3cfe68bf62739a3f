/*
 * Bridges app code to an embedded Python module, bot_runner, through Chaquopy, starting the
 * interpreter lazily and caching the loaded module in this singleton. Calls that need Python go
 * through ensure(), which only works once a Context has been stored by init or startAll. When
 * Python is unavailable, callers fall back to fixed placeholders such as "[]", "" or a fail JSON.
 * Settings from BotStore are pushed into Python before bots start, and each bot's files live in
 * filesDir/localbot/<appid>. Exceptions are caught and returned as short text, and some paths also
 * record lastError.
 */
package com.dalralor.andbna.local

import android.content.Context
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import com.dalralor.andbna.local.BotStore.chatProb
import com.dalralor.andbna.local.BotStore.dailyLimit
import com.dalralor.andbna.local.BotStore.groupAutochat
import com.dalralor.andbna.local.BotStore.llmApi
import com.dalralor.andbna.local.BotStore.llmJudgeModel
import com.dalralor.andbna.local.BotStore.llmKey
import com.dalralor.andbna.local.BotStore.llmModel
import com.dalralor.andbna.local.BotStore.llmSearchModel
import com.dalralor.andbna.local.BotStore.llmSummaryModel
import com.dalralor.andbna.local.BotStore.llmVisionModel
import com.dalralor.andbna.local.BotStore.replyJudge

/**
 * 内置机器人宿主：桥接内嵌 Python(Chaquopy)。
 * Python 未就绪时降级为安全占位。
 */
object BotHost {

    /**
     * Stays null until ensure() loads bot_runner, so the members that read it directly (stopAll,
     * stopOne, isRunning, stateText, snapshot, logTail) do nothing useful before then.
     */
    private var module: PyObject? = null
    /**
     * Holds the application context rather than an Activity, so the singleton does not keep a
     * screen alive.
     */
    private var ctx: Context? = null
    /**
     * Set by ensure, startAll, idsFor and restartOne, and never cleared here, so it may describe
     * an older failure.
     */
    var lastError: String = ""
        private set

    /**
     * True once the interpreter is running, even if bot_runner failed to load.
     */
    val pythonReady: Boolean get() = Python.isStarted()

    fun init(context: Context) {
        ctx = context.applicationContext
    }

    /**
     * Synchronized so two first calls cannot both start Python or race on loading the module. The
     * interpreter must be started before getInstance() is called.
     */
    @Synchronized private fun ensure(): PyObject? {
        val c = ctx ?: return null
        if (!Python.isStarted()) {
            try {
                Python.start(AndroidPlatform(c))
            } catch (t: Throwable) {
                lastError = "Python 启动失败：${t.message}"
                return null
            }
        }
        if (module == null) {
            try {
                module = Python.getInstance().getModule("bot_runner")
            } catch (t: Throwable) {
                lastError = "加载 bot_runner 失败：${t.message}"
                return null
            }
        }
        return module
    }

    /**
     * Creates the directory on each call if it is missing; the mkdirs result is not checked.
     */
    fun dataDir(context: Context): File = File(context.filesDir, "localbot").apply {
        if (!exists()) mkdirs()
    }

    /** 启动本机所有启用的机器人；返回精简状态描述。 */
    fun startAll(context: Context): String {
        // Storing the context here lets ensure() work even if init was never called.
        ctx = context.applicationContext
        val m = ensure() ?: return lastError.ifBlank { "Python 未就绪" }
        return try {
            // —— 落地 LLM 配置 + 推送设置 + 各机器人人格（先于启动）——
            BotStore.writeLlmJson(context)
            // Arguments are positional, so this order (key, endpoint, then chat, vision, judge,
            // summary and search models) must match the Python signature.
            m.callAttr(
                "set_llm",
                context.llmKey,
                context.llmApi,
                context.llmModel,
                context.llmVisionModel,
                context.llmJudgeModel,
                context.llmSummaryModel,
                context.llmSearchModel
            )
            m.callAttr("set_reply_judge", context.replyJudge, context.chatProb)
            m.callAttr("set_daily_limit", context.dailyLimit)
            m.callAttr("set_group_autochat", context.groupAutochat)
            val bots = BotStore.load(context)
            // Iterates every stored bot, not just enabled ones, writing persona assets only where
            // a persona is set.
            bots.forEach { b ->
                if (b.persona.isNotBlank()) {
                    val dir = File(dataDir(context), b.appid).apply { mkdirs() }
                    PersonaAssets.writeTo(context, b.persona, dir)
                }
            }
            // Python returns multi-line status, which is joined with " · " into one display line.
            m.callAttr("start_all", BotStore.enabledJson(context), dataDir(context).absolutePath)
                .toString().replace("\n", " · ")
        } catch (t: Throwable) {
            lastError = "启动异常：${t.message}"
            lastError
        }
    }

    /**
     * 本机测 reasoning_effort 档位。
     * 返回 JSON: {state, line, detail}。Python 未就绪时返回 fail 占位。
     */
    fun verifyReasoning(
        context: Context, api: String, key: String, model: String, effort: String
    ): String {
        return try {
            // Early return builds the same {state, line, detail} shape as the Python result, so
            // callers parse one format.
            val m = ensure() ?: return JSONObject()
                .put("state", "fail")
                .put("line", "失败：Python 未就绪")
                .put("detail", "")
                .toString()
            // A null Python result is mapped to the same fail object as "not ready".
            m.callAttr(
                "verify_reasoning_effort", api, key, model, effort,
                dataDir(context).absolutePath
            )?.toString()
                ?: JSONObject().put("state", "fail").put("line", "失败：Python 未就绪").put("detail", "").toString()
        } catch (t: Throwable) {
            // Uses the exception class name when the message is null.
            JSONObject().put("state", "fail")
                .put("line", "失败：${t.message ?: t.javaClass.simpleName}").put("detail", "")
                .toString()
        }
    }

    // —— 记忆管理（按机器人 appid 的数据目录操作）——
    private fun botDir(context: Context, appid: String): String =
        File(dataDir(context), appid).absolutePath

    /**
     * Each memory call passes the absolute path of one bot's directory. Without Python, list gives
     * "[]" and delete, undo and clear give "".
     */
    fun memoryList(context: Context, appid: String): String = try {
        ensure()?.callAttr("memory_list", botDir(context, appid))?.toString() ?: "[]"
    } catch (t: Throwable) { "[]" }

    fun memoryDelete(context: Context, appid: String, key: String): String = try {
        ensure()?.callAttr("memory_delete", botDir(context, appid), key)?.toString() ?: ""
    } catch (t: Throwable) { "删除失败：${t.message}" }

    fun memoryDeleteMany(context: Context, appid: String, keys: List<String>): String = try {
        // Keys cross into Python as one JSON array string rather than a list object.
        val arr = JSONArray().apply { keys.forEach { put(it) } }
        ensure()?.callAttr("memory_delete_many", botDir(context, appid), arr.toString())?.toString() ?: ""
    } catch (t: Throwable) { "删除失败：${t.message}" }

    /** 撤销记忆操作；返回精简结果描述。 */
    fun memoryUndo(context: Context, appid: String): String = try {
        ensure()?.callAttr("memory_undo", botDir(context, appid))?.toString() ?: ""
    } catch (t: Throwable) { "撤销失败：${t.message}" }

    /** 采集该机器人已知的 群号 / QQ号 / 本人号。 */
    fun idsFor(context: Context, appid: String): String = try {
        // The fallback keeps the same groups/users/owner shape, so callers need no special case.
        ensure()?.callAttr("ids_for", botDir(context, appid))?.toString()
            ?: "{\"groups\":[],\"users\":[],\"owner\":\"\"}"
    } catch (t: Throwable) { lastError = "采集失败：${t.message ?: ""}"; "{\"groups\":[],\"users\":[],\"owner\":\"\"}" }

    /** 某预设人设的问候语（JSON）。 */
    fun presetGreetings(personaName: String): String = try {
        // Reads the module's _PRESET_GREETINGS via builtins.getattr and calls dict.get with the
        // trimmed name. An unknown name yields None, which json.dumps turns into "null", not "[]".
        val m = ensure()
        if (m == null) "[]"
        else Python.getInstance().getModule("builtins")
            .callAttr("getattr", m, "_PRESET_GREETINGS")
            .callAttr("get", personaName.trim()).let {
                Python.getInstance().getModule("json").callAttr("dumps", it).toString()
            }
    } catch (t: Throwable) { "[]" }

    fun memoryClear(context: Context, appid: String): String = try {
        ensure()?.callAttr("memory_clear", botDir(context, appid))?.toString() ?: ""
    } catch (t: Throwable) { "清空失败：${t.message}" }

    /** 列出数据目录下各机器人子目录（每个含独立 images/），供图片缓存统计/清理用。 */
    private fun botDirs(context: Context): List<File> =
        dataDir(context).listFiles()?.filter { it.isDirectory } ?: emptyList()

    /** 返回所有机器人图片缓存占用总字节。 */
    fun imageCacheSize(context: Context): Long {
        val dirs = botDirs(context)
        val m = ensure()
        // Each bot directory is queried separately, and one that throws counts as 0 bytes.
        if (m != null) return dirs.sumOf {
            try { m.callAttr("image_cache_size", it.absolutePath).toLong() } catch (t: Throwable) { 0L }
        }
        // Python 未就绪的降级：直接累加文件大小
        return dirs.sumOf { imageBytes(File(it, "images")) }
    }

    /** 清空所有机器人图片缓存。返回 (删除文件数, 释放字节)。 */
    fun clearImageCache(context: Context): Pair<Int, Long> {
        val dirs = botDirs(context)
        val m = ensure()
        if (m != null) {
            var f = 0; var b = 0L
            dirs.forEach {
                val ret = try { m.callAttr("clear_image_cache", it.absolutePath).toString() } catch (t: Throwable) { "" }
                // Totals "files" and "bytes" from each JSON reply, and an unparseable reply adds
                // nothing. For example, {files:3, bytes:100} and {files:2, bytes:50} give (5,
                // 150).
                try { val o = JSONObject(ret); f += o.optInt("files", 0); b += o.optLong("bytes", 0) } catch (t: Throwable) {}
            }
            return f to b
        }
        var f = 0; var b = 0L
        dirs.forEach { dir ->
            File(dir, "images").listFiles()?.forEach { fl ->
                if (fl.isFile) { val s = fl.length(); if (fl.delete()) { f++; b += s } }
            }
        }
        return f to b
    }

    private fun imageBytes(dir: File): Long =
        dir.listFiles()?.sumOf { if (it.isFile) it.length() else 0L } ?: 0L

    /** 内置 Python 版本；未就绪返回 ""。 */
    fun pythonVersion(): String {
        // Checked first so asking for the version never starts Python by itself.
        if (!Python.isStarted()) return ""
        return try { ensure()?.callAttr("python_version")?.toString()?.trim() ?: "" } catch (t: Throwable) { "" }
    }

    fun stopAll() {
        // Uses the cached module without ensure(), so it is a no-op if Python was never loaded;
        // errors are swallowed.
        try { module?.callAttr("stop_all") } catch (t: Throwable) { }
    }

    fun stopOne(appid: String) {
        try { module?.callAttr("stop_one", appid) } catch (t: Throwable) { }
    }

    /** 重启单个机器人。未在运行时不拉起。 */
    fun restartOne(context: Context, appid: String, reason: String): String {
        val m = ensure() ?: return lastError.ifBlank { "Python 未就绪" }
        try {
            // A not-running bot or a failed check returns "" silently.
            val running = m.callAttr("is_running", appid).toBoolean()
            if (!running) return ""   // 未运行：不拉起，也不报错
        } catch (t: Throwable) { return "" }
        // The secret comes from stored bots; an unknown appid sends an empty secret.
        val bot = BotStore.load(context).firstOrNull { it.appid == appid }
        return try {
            m.callAttr("restart_one", appid, bot?.secret ?: "", dataDir(context).absolutePath, reason)
                .toString().replace("\n", " ").trim()
        } catch (t: Throwable) {
            lastError = "重启异常：${t.message}"
            "重启 $appid 失败：${t.message ?: "未知错误"}"
        }
    }

    /** 读取 Python 侧定时任务 → JSON 数组字符串。 */
    fun taskList(context: Context): String = try {
        // Without Python the task list reads as an empty JSON array.
        ensure()?.callAttr("task_list", dataDir(context))?.toString() ?: "[]"
    } catch (t: Throwable) { "[]" }

    /** 整体保存定时任务（JSON 数组）。返回精简提示。 */
    fun taskSave(context: Context, json: String): String = try {
        ensure()?.callAttr("task_save", dataDir(context), json)?.toString() ?: "没保存上"
    } catch (t: Throwable) { "保存失败：${t.message}" }

    fun isRunning(): Boolean = try {
        // Called without an appid here, unlike the per-bot is_running call in restartOne.
        module?.callAttr("is_running")?.toBoolean() ?: false
    } catch (t: Throwable) { false }

    fun stateText(): String = try {
        // On an exception it shows the last recorded error if there is one.
        module?.callAttr("state_text")?.toString() ?: "未启动"
    } catch (t: Throwable) { lastError.ifBlank { "未启动" } }

    fun snapshot(): String = try {
        module?.callAttr("snapshot")?.toString() ?: "[]"
    } catch (t: Throwable) { "[]" }

    fun logTail(n: Int = 150): String = try {
        // n is the line count passed to log_text, 150 by default.
        module?.callAttr("log_text", n)?.toString() ?: ""
    } catch (t: Throwable) { "" }

    /** 自检；返回精简结论文本。 */
    fun probe(): String = try {
        // Returns a fixed text when Python cannot be started or loaded.
        ensure()?.callAttr("probe")?.toString() ?: "Python 没起来"
    } catch (t: Throwable) { "自检失败：${t.message}" }
}
