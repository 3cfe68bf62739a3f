/*
 * Backs up the app's local bot setup as one versioned JSON document and restores it. Export
 * gathers the stored bot list, each bot's data files, the global LLM and run settings and the
 * custom persona texts, then writes the result to a user-chosen Uri. Import has two steps:
 * check/parse read and validate a document into a Plan without touching disk, and applyPlan then
 * applies it. applyPlan snapshots the affected files with autoBackup, runs writeAll, and restores
 * the snapshot through its manifest if any write throws. Bot secrets never travel in the backup;
 * an imported bot keeps the secret already stored under the same appid.
 */
package com.dalralor.andbna.local

import android.content.Context
import android.net.Uri
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.dalralor.andbna.local.BotStore.llmApi
import com.dalralor.andbna.local.BotStore.llmContextWindow
import com.dalralor.andbna.local.BotStore.llmJudgeModel
import com.dalralor.andbna.local.BotStore.llmModel
import com.dalralor.andbna.local.BotStore.llmReasoningEffort
import com.dalralor.andbna.local.BotStore.llmSummaryModel
import com.dalralor.andbna.local.BotStore.llmVisionModel
import com.dalralor.andbna.local.BotStore.webSearchEnabled

object BackupIO {

    /**
     * Every message goes to the info log under TAG with PREFIX in front.
     */
    private fun log(msg: String) = Log.i(TAG, "$PREFIX$msg")

    private const val TAG = "AndbnA"

    // 读入备份文件的大小上限
    private const val MAX_BYTES = 32 * 1024 * 1024

    const val PLACEHOLDER = ""

    private const val DEFAULT_CONTEXT_WINDOW = ""

    /**
     * Outcome of an export or import; text is the message for the user, and failures leave all
     * counts at zero.
     */
    class Result(
        val ok: Boolean,
        val text: String,
        val bots: Int = 0,
        val memories: Int = 0,
        val sessions: Int = 0,
        val personas: Int = 0
    )

    /**
     * Result of parsing: a successful Check carries plan and summary, a failed one carries only
     * error.
     */
    class Check(
        val ok: Boolean,
        val error: String = "",
        val plan: Plan? = null,
        val summary: String = ""
    )

    /**
     * Validated content of a backup; memories and sessions are counted during parse and only
     * reported by applyPlan, and personaCount equals personas.size when parse builds it.
     */
    class Plan(
        val bots: List<JSONObject>,
        val personas: List<JSONObject>,
        val global: JSONObject?,
        val memories: Int,
        val sessions: Int,
        val personaCount: Int
    )

    // 每个 bot 目录下的数据文件，以及它们在备份里对应的键名；备份和导入共用
    private val BOT_FILES = listOf("phrases.json", "greetings.json", "tasks.json", "memory.json")
    /**
     * writeAll looks keys up with getValue, so every entry of BOT_FILES needs a key here or the
     * import throws.
     */
    private val BOT_KEYS = mapOf(
        "phrases.json" to "phrases",
        "greetings.json" to "greetings",
        "tasks.json" to "tasks",
        "memory.json" to "memory"
    )

    /**
     * Each bot's files live in a directory named after its appid, which is why writeAll checks
     * appid before using it as a path.
     */
    private fun botDir(ctx: Context, appid: String) = File(BotHost.dataDir(ctx), appid)

    // ── 导出 ──

    // 把全部配置汇成一份 JSON；密钥不导出，只留空串占位
    fun buildExport(ctx: Context): JSONObject {
        /**
         * memCount and sessCount add up over all bots and feed only the log line at the end.
         */
        val bots = BotStore.load(ctx)
        var memCount = 0
        var sessCount = 0
        val botsArr = JSONArray()
        for (b in bots) {
            val dir = botDir(ctx, b.appid)
            val botObj = JSONObject()
                .put("appid", b.appid)
                .put("name", b.name)
                .put("enabled", b.enabled)
                .put("persona", b.persona)
                .put("use_global_llm", b.useGlobalLlm)
                // 密钥不导出，留空串占位
                .put("secret", "")
            // jsonOf gives null for a missing, blank or unreadable file, so that key is left out
            // and a later import leaves the matching file alone.
            jsonOf(File(dir, "phrases.json"))?.let { botObj.put("phrases", it) }
            jsonOf(File(dir, "greetings.json"))?.let { botObj.put("greetings", it) }
            jsonOf(File(dir, "tasks.json"))?.let { botObj.put("tasks", it) }
            // Memory is counted only when memory.json parses as an object. For {"a":[1,2],"b":"x"}
            // countMemory gives 2 + 1 = 3 and countSessions gives 2; an array or plain text counts
            // 0 for both.
            jsonOf(File(dir, "memory.json"))?.let { mem ->
                botObj.put("memory", mem)
                // 记忆条数和会话数一并写进备份
                memCount += countMemory(mem)
                sessCount += countSessions(mem)
                // Per-bot counts are stored in the document so exportTo can total them from the
                // root without reading the files again.
                botObj.put("memory_count", countMemory(mem))
                botObj.put("session_count", countSessions(mem))
            }
            // Bots keep the order returned by BotStore.load.
            botsArr.put(botObj)
        }
        // 全局 LLM 配置，密钥留空
        val global = JSONObject()
            .put("", JSONObject()
                .put("api", ctx.llmApi)
                .put("model", ctx.llmModel)
                .put("vision_model", ctx.llmVisionModel)
                .put("reasoning_effort", ctx.llmReasoningEffort)
                .put("judge_model", ctx.llmJudgeModel)
                .put("summary_model", ctx.llmSummaryModel)
                .put("context_window", ctx.llmContextWindow.ifBlank { DEFAULT_CONTEXT_WINDOW })
                .put("web_search_enabled", if (ctx.webSearchEnabled) "true" else "false")
                .put("secret", ""))
            .put("running_notification", RunNotification.enabled(ctx))
            .put("auto_pull", PullBack.autoEnabled(ctx))
            .put("mode", ModeStore.get(ctx)?.key ?: ModeStore.initial(ctx).key)

        // 全局任务表也带上
        jsonOf(File(BotHost.dataDir(ctx), "tasks.json"))?.let { global.put("tasks", it) }

        // 自定义人格导出正文，读不到或为空的跳过
        val personas = JSONArray()
        /**
         * Each custom persona is read from <name>.txt; a read error and an empty file both skip
         * it, so that persona is left out of the backup.
         */
        for (name in PersonaAssets.customNames(ctx)) {
            val f = File(PersonaAssets.customDir(ctx), "$name.txt")
            val txt = try {
                if (f.isFile) f.readText(Charsets.UTF_8) else ""
            } catch (e: Exception) {
                ""
            }
            if (txt.isEmpty()) continue
            personas.put(JSONObject()
                .put("name", name)
                .put("content", txt)
                .put("original", PersonaAssets.originalName(ctx, name)))
        }

        /**
         * version must equal VERSION for parse to accept the file; parse reads neither created_at
         * nor app.
         */
        val root = JSONObject()
            .put("version", VERSION)
            .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            .put("app", JSONObject().put("package", ctx.packageName))
            .put("global", global)
            .put("bots", botsArr)
            .put("personas", personas)

        log("${bots.size}$memCount$sessCount${personas.length()} 个人格（密钥不在备份里，写的是占位符）")
        return root
    }

    // 导出到用户选定的位置，结果里带上人格、记忆、会话和自定义人格的数量
    fun exportTo(ctx: Context, uri: Uri): Result {
        // buildExport errors are caught as Throwable, so nothing is written when the configuration
        // can't be read.
        log("")
        val root = try {
            buildExport(ctx)
        } catch (e: Throwable) {
            val msg = e.message ?: e.javaClass.simpleName
            log("导出失败：读取配置出错（$msg")
            return Result(false, "导出失败：读取配置出错（$msg")
        }
        // The same two-space-indented text is written and measured, so the reported size matches
        // the file.
        val text = root.toString(2)
        return try {
            writeUri(ctx, uri, text)
            // Counts come from the built root: the bots array length, plus memory_count and
            // session_count summed, with a missing count taken as 0.
            val bots = root.optJSONArray("bots") ?: JSONArray()
            var m = 0
            var s = 0
            for (i in 0 until bots.length()) {
                val b = bots.optJSONObject(i) ?: continue
                m += b.optInt("memory_count", 0)
                s += b.optInt("session_count", 0)
            }
            val personas = root.optJSONArray("personas")?.length() ?: 0
            val bytes = text.toByteArray(Charsets.UTF_8)
            log("${bots.length()}$m$s$personas${fmtSize(bytes.size)}$uri")
            Result(
                true,
                "${bots.length()}$m$s$personas${fmtSize(bytes.size)}）。密钥不在备份里，恢复后需重新填写。",
                bots.length(), m, s, personas
            )
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            log("导出失败：写文件出错（$msg")
            Result(false, "导出失败：写文件出错（$msg")
        }
    }

    /**
     * Mode "wt" truncates, so a shorter backup leaves no tail of an older file at the same Uri. If
     * the first open throws or returns null, it opens once more; an exception there propagates,
     * and a null stream becomes IllegalStateException.
     */
    private fun writeUri(ctx: Context, uri: Uri, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // 第一次打开出错或拿不到流就再开一次，还拿不到才报
        val out = try { ctx.contentResolver.openOutputStream(uri, "wt") }
            catch (e: Exception) { null }
            ?: ctx.contentResolver.openOutputStream(uri, "wt")
            ?: throw IllegalStateException("这个位置不可写，换一个目录再试")
        // use closes the stream even when write or flush fails.
        out.use { it.write(bytes); it.flush() }
    }

    // ── 解析与预检 ──

    // 读所选文件，再交给 parse 预检
    fun check(ctx: Context, uri: Uri): Check {
        // A read failure returns only the message; parse does all the content checks.
        log("开始导入：读取所选文件")
        val text = try { readUri(ctx, uri) } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            log("导入失败：读取文件出错（$msg")
            return Check(false, error = "$msg")
        }
        return parse(text)
    }

    /**
     * Checks run in a fixed order and the first failure returns at once: blank text, JSON object,
     * version present, version equal to VERSION, bots array, each bot an object with a non-blank
     * trimmed appid, global object or null, then personas. Nothing is written here.
     */
    fun parse(text: String): Check {
        if (text.isBlank()) return fail("")
        val root = try { JSONObject(text) } catch (e: Exception) { return fail("不是合法的 JSON：${brief(e.message)}") }
        // 只认当前版本号，不对就不往下解析
        if (!root.has("version")) return fail("缺少 version 字段，不像是本 App 导出的备份")
        // optInt turns a numeric string such as "1" into 1; anything unconvertible becomes -1 and
        // fails the next check.
        val ver = root.optInt("version", -1)
        if (ver != VERSION) return fail("$ver 本机不支持（只认 $VERSION）")
        val botsRaw = root.optJSONArray("bots") ?: return fail("")
        val bots = ArrayList<JSONObject>()
        for (i in 0 until botsRaw.length()) {
            val b = botsRaw.optJSONObject(i) ?: return fail("bots 第 ${i + 1} 项不是对象（结构不完整）")
            // appid is trimmed first, so a whitespace-only appid is rejected.
            if (b.optString("appid").trim().isBlank()) return fail("bots 第 ${i + 1}")
            bots.add(b)
        }
        var global: JSONObject? = null
        val gRaw = root.opt("global")
        // An explicit JSON null is treated like a missing global, so the plan has none and
        // applyGlobal never runs.
        if (gRaw != null && gRaw != JSONObject.NULL) {
            global = gRaw as? JSONObject ?: return fail("global 字段不是对象（结构不完整）")
        }
        var memories = 0
        var sessions = 0
        // Counts follow the same rules as export, so a plan built from this app's export reports
        // matching totals.
        for (b in bots) {
            memories += countMemory(b.opt("memory"))
            sessions += countSessions(b.opt("memory"))
        }
        // 自定义人格也做预检
        val personas = ArrayList<JSONObject>()
        val pRaw = root.opt("personas")
        if (pRaw != null && pRaw != JSONObject.NULL) {
            val arr = pRaw as? JSONArray ?: return fail("personas 字段不是数组（结构不完整）")
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: return fail("personas 第 ${i + 1} 项不是对象（结构不完整）")
                if (p.optString("name").isBlank()) return fail("personas 第 ${i + 1}")
                // content must be present but may be empty; writeAll still writes it as one
                // newline.
                if (!p.has("content")) return fail("personas 第 ${i + 1}")
                personas.add(p)
            }
        }
        val summary = "${bots.size}$memories$sessions${personas.size}"
        log("$summary$ver")
        return Check(true, plan = Plan(bots, personas, global, memories, sessions, personas.size), summary = summary)
    }

    /**
     * Each rejection is logged and returned as a failed Check with the same message.
     */
    private fun fail(msg: String): Check {
        log("$msg")
        return Check(false, error = msg)
    }

    /**
     * Trims the parser's message and keeps at most its first 80 characters, with a fixed tail
     * after a cut; null or blank gives fixed text.
     */
    private fun brief(msg: String?): String {
        val m = msg?.trim() ?: ""
        return if (m.isEmpty()) "" else if (m.length <= 80) m else m.substring(0, 80) + ""
    }

    // ── 执行 ──

    // 写入前先把现有数据备份到 files/backup-auto-…/，写入出错就从那里回滚。
    // 合并模式只覆盖同 appid 的人格，本机独有的不动；清空模式只留备份里的人格。
    // 两种模式下，同 appid 的旧密钥都沿用，备份里的密钥不用。
    fun applyPlan(ctx: Context, plan: Plan, replace: Boolean): Result {
        val mode = if (replace) "" else ""
        log("$mode")

        // The snapshot comes before any write; if it fails, the import stops and nothing on disk
        // has changed.
        val bak = try {
            autoBackup(ctx, "$mode 模式导入前自动备份")
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            log("导入中止：自动备份失败（$msg），现有数据未改动")
            return Result(false, "导入中止：自动备份失败（$msg），现有数据未改动")
        }
        log("已备份现有数据到 files/${bak.name}/")

        // 导入涉及的 appid，写完后逐个重启
        val restart = plan.bots.mapNotNull { it.optString("appid").trim().takeIf(String::isNotBlank) }

        // The restart list comes from the plan before writing, and the bots restart only when
        // writeAll finishes without throwing.
        try {
            writeAll(ctx, plan, replace)
        } catch (e: Throwable) {
            // A failure is reported in one of two ways: with a complete rollback the user is told
            // nothing changed, otherwise the message names the backup directory to restore by
            // hand.
            val msg = e.message ?: e.javaClass.simpleName
            // 接 Throwable：任何写入错误都要走回滚
            if (rollback(ctx, bak)) {
                log("$msg；已回滚到导入前状态")
                return Result(false, "$msg（已回滚，现有数据没变）")
            }
            // 回滚没成功时告诉用户备份目录
            log("$msg；回滚没成功，备份在 files/${bak.name}")
            return Result(false, "$msg${bak.name}")
        }

        // 重启涉及的 bot，收集非空的返回信息
        val reloaded = restart
            .mapNotNull { BotHost.restartOne(ctx, it, "").takeIf(String::isNotBlank) }
            .takeIf { it.isNotEmpty() }
            ?.joinToString("")
            .orEmpty()
        // reloaded joins the non-blank messages BotHost.restartOne returned for the imported
        // appids; it is empty when none returned text.
        val summary = "${plan.bots.size}${plan.memories}${plan.sessions}${plan.personaCount}"
        log("$mode$summary$reloaded")
        return Result(
            true,
            "$mode$summary。已自动备份到 files/${bak.name}$reloaded",
            plan.bots.size, plan.memories, plan.sessions, plan.personaCount
        )
    }

    // 全量提交。任何一步出错往外抛，交给 applyPlan 回滚。
    private fun writeAll(ctx: Context, plan: Plan, replace: Boolean) {
        // appid 会拼成 bot 目录，必须落在数据目录下一层
        val base = BotHost.dataDir(ctx).canonicalFile
        // All appids are checked before anything is written. For "a/b", the canonical File(base,
        // appid) is base/a/b, whose parent base/a is not base, so the import throws and rolls
        // back.
        for (p in plan.bots) {
            val appid = p.optString("appid").trim()
            if (appid.isBlank()) continue
            if (File(base, appid).canonicalFile.parentFile != base)
                throw IllegalArgumentException("appid 不合法：$appid")
        }

        // 自定义人格先落盘
        if (plan.personas.isNotEmpty()) {
            // Persona files with the same cleaned name are overwritten; names that clean down to
            // blank are skipped, and <name>.orig is written only when original is non-blank,
            // otherwise an existing one is left as is.
            val dir = PersonaAssets.customDir(ctx)
            dir.mkdirs()
            var written = 0
            for (p in plan.personas) {
                val safe = safeName(p.optString("name"))
                if (safe.isBlank()) continue
                File(dir, "$safe.txt").writeText(p.optString("content", "").trimEnd() + "\n", Charsets.UTF_8)
                val orig = p.optString("original", "").trim()
                if (orig.isNotBlank()) File(dir, "$safe.orig").writeText(orig, Charsets.UTF_8)
                written++
            }
            log("人格文件已写入：files/personas/ 下 $written")
        }

        // byId maps each stored appid to its bot so importBot can carry its secret over.
        val current = BotStore.load(ctx)
        val byId = current.associateBy { it.appid }
        // Replace mode keeps exactly the plan's bots in plan order. Merge mode keeps the stored
        // order, replaces same-appid entries in place and appends new ones: stored [A, B] with
        // plan [B', C] gives [A, B', C]. A later duplicate appid in the plan replaces the earlier
        // one.
        val finalBots = if (replace) {
            // 清空：只留备份里的人格，同 appid 的旧密钥沿用
            plan.bots.map { importBot(it, byId[it.optString("appid").trim()]) }
        } else {
            // 合并：以现有为底，覆盖同 appid，不动本机独有的人格
            val merged = current.toMutableList()
            for (p in plan.bots) {
                val b = importBot(p, byId[p.optString("appid").trim()])
                val idx = merged.indexOfFirst { it.appid == b.appid }
                if (idx >= 0) merged[idx] = b else merged.add(b)
            }
            merged
        }

        // The bot list is saved before the per-bot files; a later throw is undone from the
        // snapshot by applyPlan.
        BotStore.save(ctx, finalBots)
        log("${finalBots.size}${if (replace) "" else ""}")

        // Only keys present and non-null in a bot object overwrite that bot's files; missing keys
        // leave existing files, and this step never deletes directories of bots dropped from the
        // list.
        for (p in plan.bots) {
            val appid = p.optString("appid").trim()
            if (appid.isBlank()) continue
            val dir = botDir(ctx, appid)
            dir.mkdirs()
            for (fn in BOT_FILES) {
                val v: Any? = p.opt(BOT_KEYS.getValue(fn))
                if (v == null || v == JSONObject.NULL) continue
                File(dir, fn).writeText(asText(v), Charsets.UTF_8)
            }
            // 把人格正文写进 bot 目录
            val pkey = p.optString("persona", "")
            // A persona text that can't be written is only logged and does not throw, so it never
            // triggers a rollback.
            if (pkey.isNotBlank() && !PersonaAssets.writeTo(ctx, pkey, dir)) {
                log("人格正文没写进 $appid$pkey 读不到，可能是内置档缺失）")
            }
        }

        // writeLlmJson runs whether or not the plan had a global section, after applyGlobal may
        // already have called it.
        plan.global?.let { applyGlobal(ctx, it) }
        BotStore.writeLlmJson(ctx)
    }

    /**
     * The secret comes from the stored bot with the same appid, otherwise it is empty; a missing
     * enabled reads as false and a missing use_global_llm as true.
     */
    private fun importBot(p: JSONObject, old: LocalBot?): LocalBot =
        LocalBot(
            appid = p.optString("appid").trim(),
            secret = old?.secret ?: "",             // 密钥不经备份流转
            persona = p.optString("persona", ""),
            enabled = p.optBoolean("enabled", false),
            name = p.optString("name", ""),
            useGlobalLlm = p.optBoolean("use_global_llm", true)
        )

    /**
     * Reads the LLM settings from the same key buildExport writes them under. api, model,
     * vision_model and reasoning_effort change only when their key is present. The four later
     * fields are always written, with fallbacks when absent, so a backup holding only api and
     * model resets them and turns web search on.
     */
    private fun applyGlobal(ctx: Context, g: JSONObject) {
        // 全局 LLM 按字段恢复，密钥不动
        val llm = g.optJSONObject("")
        if (llm != null) {
            if (llm.has("api")) ctx.llmApi = llm.optString("api")
            if (llm.has("model")) ctx.llmModel = llm.optString("model")
            if (llm.has("vision_model")) ctx.llmVisionModel = llm.optString("vision_model")
            if (llm.has("reasoning_effort"))
                ctx.llmReasoningEffort = llm.optString("reasoning_effort")
            // 老备份里没有这四个字段时按默认值写
            val legacy = !llm.has("judge_model") && !llm.has("summary_model")
                && !llm.has("context_window") && !llm.has("web_search_enabled")
            ctx.llmJudgeModel = llm.optString("judge_model", "")
            ctx.llmSummaryModel = llm.optString("summary_model", "")
            ctx.llmContextWindow = llm.optString("context_window", "")
            // 没有联网搜索字段时按开处理
            ctx.webSearchEnabled = truthy(llm.optString("web_search_enabled", "true"), true)
            BotStore.writeLlmJson(ctx)
            val legacyNote = if (legacy) "；旧备份无这 4 个键，已按默认值写" else ""
            log("模型配置已写入：${ctx.llmApi} / ${ctx.llmModel}" +
                "${ctx.llmJudgeModel.ifBlank { "" }}" +
                "${ctx.llmSummaryModel.ifBlank { "" }}" +
                ctx.llmContextWindow +
                (if (ctx.webSearchEnabled) "" else "") +
                legacyNote)
        }
        // Each flag changes only when its key is present and the value differs; optBoolean's
        // fallback of true applies only to a value that isn't a boolean.
        if (g.has("running_notification")) {
            val on = g.optBoolean("running_notification", true)
            if (RunNotification.enabled(ctx) != on) RunNotification.set(ctx, on)
        }
        if (g.has("auto_pull")) {
            val on = g.optBoolean("auto_pull", true)
            if (PullBack.autoEnabled(ctx) != on) PullBack.setAutoEnabled(ctx, on)
        }
        // The mode is set only when RunMode.of returns a mode and it differs from the stored one.
        RunMode.of(g.optString("mode", "").trim())?.let { m ->
            if (ModeStore.get(ctx) != m) {
                ModeStore.set(ctx, m)
                log("运行模式已写入 ${m.key}")
            }
        }
        // An explicit null tasks value returns from applyGlobal; this is the last step, so nothing
        // else is skipped.
        g.opt("tasks")?.let { v ->
            if (v == JSONObject.NULL) return
            File(BotHost.dataDir(ctx), "tasks.json").writeText(asText(v), Charsets.UTF_8)
        }
    }

    // ── 自动备份（导入前自动做，出事往里回滚） ──

    // 管着的路径里拷成功的才进清单，回滚时按清单还原
    fun autoBackup(ctx: Context, reason: String): File {
        val stamp = SimpleDateFormat("", Locale.US).format(Date())
        var dir = File(ctx.filesDir, "$AUTO_PREFIX$stamp")
        // 目录已存在就加序号，不覆盖
        var n = 2
        // An existing directory gets a numeric suffix: stamp, then stamp-2, stamp-3 and so on, so
        // earlier snapshots are never overwritten.
        while (dir.exists()) { dir = File(ctx.filesDir, "$AUTO_PREFIX$stamp-$n"); n++ }
        // 建不出来备份目录就不继续
        if (!dir.mkdirs() && !dir.isDirectory)
            throw IllegalStateException("建不了备份目录")

        val paths = managedPaths(ctx)
        val backed = JSONArray()
        val failed = JSONArray()
        for (p in paths) {
            val src = File(ctx.filesDir, p)
            // Only regular files are copied; directories and missing paths are skipped without a
            // record.
            if (!src.isFile) continue
            val dst = File(dir, p)
            dst.parentFile?.mkdirs()
            // 单个文件拷不成就跳过，只记一笔（记进清单，回滚时不当新文件删）
            try {
                src.copyTo(dst, overwrite = true)
                backed.put(p)
            } catch (e: Exception) {
                failed.put(p)
                Log.w(TAG, "$p${e.message ?: ""}")
            }
        }
        // 存档清单：回滚时按它认文件
        File(dir, "manifest.json").writeText(
            JSONObject()
                .put("created_at", stamp)
                .put("reason", reason)
                .put("paths", backed)
                .put("failed", failed)
                .toString(2),
            Charsets.UTF_8
        )
        return dir
    }

    // 把 autoBackup 目录原样拷回 files/，返回是否一个不落地全回来
    private fun rollback(ctx: Context, dir: File): Boolean {
        // An unreadable manifest returns false before any file is touched.
        val manifest = try {
            JSONObject(File(dir, "manifest.json").readText(Charsets.UTF_8))
        } catch (e: Exception) {
            return false
        }
        val paths = manifest.optJSONArray("paths") ?: JSONArray()
        val failed = manifest.optJSONArray("failed") ?: JSONArray()
        val known = HashSet<String>().also { for (i in 0 until paths.length()) it.add(paths.optString(i)) }
        // complete starts false whenever any file could not be copied at backup time, since that
        // file can't be restored.
        var complete = failed.length() == 0   // 备份时拷不成的文件还原不了
        for (p in known) {
            try {
                File(dir, p).copyTo(File(ctx.filesDir, p), overwrite = true)
            } catch (e: Exception) {
                complete = false
            }
        }
        // 清单外的文件是备份之后才出现的，回滚时删掉；备份时拷不成的那些原本就在，留着
        val kept = HashSet<String>().also { for (i in 0 until failed.length()) it.add(failed.optString(i)) }
        // managedPaths runs after localbots.json has been copied back, so its per-bot paths come
        // from the restored bot list. Any listed file that is neither in paths nor in failed is
        // deleted, such as a localbot/tasks.json or persona file the import created.
        for (p in managedPaths(ctx)) {
            if (p in known || p in kept) continue
            try {
                File(ctx.filesDir, p).takeIf { it.isFile }?.delete()
            } catch (e: Exception) {
                // 删不掉就算了
            }
        }
        val name = dir.name
        // The log names the snapshot directory in both outcomes.
        log((if (complete) "" else "回滚完成但有文件没还原（files/") + name)
        return complete
    }

    // 导入会动到的文件，路径相对于 files/
    private fun managedPaths(ctx: Context): List<String> {
        val out = mutableListOf("localbots.json", "localbot/llm.json", "localbot/tasks.json")
        try {
            BotStore.load(ctx).map { it.appid }.filter(String::isNotBlank).forEach { appid ->
                BOT_FILES.forEach { out.add("localbot/$appid/$it") }
            }
        } catch (e: Exception) {
            // 读不到人格列表就只管固定路径
        }
        // 自定义人格也在清单里，回滚时一并还原
        try {
            PersonaAssets.customDir(ctx).listFiles()?.forEach { f ->
                if (f.isFile) out.add("personas/${f.name}")
            }
        } catch (e: Exception) {
            // 列不出目录就跳过
        }
        return out
    }

    // ── 工具 ──

    private fun readUri(ctx: Context, uri: Uri): String {
        // Reads in 16 KiB chunks and throws as soon as the total passes MAX_BYTES, so an oversized
        // file never gets fully buffered; a null stream becomes an exception.
        val raw = ctx.contentResolver.openInputStream(uri)?.use { input: InputStream ->
            val buf = ByteArrayOutputStream()
            val tmp = ByteArray(16 * 1024)
            var total = 0
            while (true) {
                val n = input.read(tmp)
                // read returns -1 at end of stream; a 0 also ends the loop.
                if (n <= 0) break
                total += n
                if (total > MAX_BYTES) throw IllegalStateException("")
                buf.write(tmp, 0, n)
            }
            buf.toByteArray()
        } ?: throw IllegalStateException("打不开这个文件（拿不到读取流）")
        return String(raw, Charsets.UTF_8).removePrefix("")
    }

    /**
     * Tries a JSON object, then an array, then falls back to the raw text, so a non-JSON file is
     * still exported as a string.
     */
    private fun jsonOf(f: File): Any? {
        if (!f.isFile) return null
        val t = try { f.readText(Charsets.UTF_8) } catch (e: Exception) { return null }
        if (t.isBlank()) return null
        // 能解析成对象就给对象，能解析成数组就给数组，都不是就原样给字符串
        return try {
            JSONObject(t)
        } catch (e: Exception) {
            try { JSONArray(t) } catch (_: Exception) { t }
        }
    }

    /**
     * Strings are written verbatim and JSON values with two-space indent; any other value, such as
     * a number, uses toString.
     */
    private fun asText(v: Any): String = when (v) {
        is String -> v
        is JSONObject -> v.toString(2)
        is JSONArray -> v.toString(2)
        else -> v.toString()
    }

    /**
     * Each top-level key counts its array length, 0 for null and 1 for any other value:
     * {"a":[1,2,3],"b":null,"c":{}} gives 4.
     */
    private fun countMemory(raw: Any?): Int {
        val o = raw as? JSONObject ?: return 0
        var n = 0
        val it = o.keys()
        while (it.hasNext()) {
            val v = o.opt(it.next())
            n += when (v) {
                is JSONArray -> v.length()
                null, JSONObject.NULL -> 0
                else -> 1
            }
        }
        return n
    }

    /**
     * Counts top-level keys, null values included; anything but an object gives 0.
     */
    private fun countSessions(raw: Any?): Int {
        val o = raw as? JSONObject ?: return 0
        return o.length()
    }

    // 把文本开关值转成布尔，认不出的走默认值
    private fun truthy(raw: String, def: Boolean): Boolean =
        when (raw.trim().lowercase(Locale.US)) {
            "1", "true", "yes" -> true
            "0", "false", "off" -> false
            else -> def
        }

    /**
     * At 1 MiB or more the size is shown in MiB, from 1 KiB in KiB, as a double: 2048 bytes takes
     * the KiB branch with 2.0. Below 1024 it shows the plain byte count.
     */
    private fun fmtSize(b: Int): String = when {
        b >= 1 shl 20 -> String.format(Locale.US, "", b / (1 shl 20).toDouble())
        b >= 1 shl 10 -> String.format(Locale.US, "", b / (1 shl 10).toDouble())
        else -> "$b"
    }

    // name 会被拼进文件名，先整理一遍再用
    private fun safeName(raw: String): String =
        raw.trim().removePrefix("").replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_")
            .replace(Regex("\\s+"), " ").trim().trim(*charArrayOf()).take(40)

    /**
     * Export writes this number and parse accepts no other, so changing it makes all earlier
     * backups fail to import.
     */
    const val VERSION = 1
    /**
     * Each import leaves one snapshot directory with this prefix under filesDir, and nothing in
     * this object removes them.
     */
    const val AUTO_PREFIX = "backup-auto-"
    private const val PREFIX = ""
}
