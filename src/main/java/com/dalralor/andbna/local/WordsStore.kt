package com.dalralor.andbna.local

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自定义文案存储：全局 phrases/greetings（已弃用）+ 每个 bot 一份的称呼（aliases）与问候插槽。
 * 文件位于 filesDir（每 bot 在 localbot/<appid>/ 下）；读失败按空/默认值处理，写入走临时文件再改名。
 */
object WordsStore {
    /**
     * The same two file names are used at the filesDir root by the deprecated global API and
     * inside each bot's localbot/<appid>/ directory by the per-bot API.
     */
    const val PHRASES = "phrases.json"
    const val GREETINGS = "greetings.json"

    fun phrasesFile(ctx: Context) = File(ctx.filesDir, PHRASES)
    fun greetingsFile(ctx: Context) = File(ctx.filesDir, GREETINGS)

    @Deprecated("全局文案已下线：称呼/问候改成每个 bot 一份，用 loadBot / saveBot*")
    class Words(
        val tics: List<String> = emptyList(),
        val aliases: List<Pair<String, String>> = emptyList(),
        val greetings: List<String> = emptyList(),
    )

    @Deprecated("全局文案已下线：改用 loadBot(ctx, appid)")
    fun load(ctx: Context): Words {
        // Failure to read or parse the phrases file yields empty tics and aliases together, while
        // greetings come from a separate read, so one bad file does not blank the other.
        val (tics, aliases) = try {
            val o = JSONObject(phrasesFile(ctx).readText())
            val t = trimAll(o.optJSONArray("tics"))
            val ao = o.optJSONObject("aliases")
            val pairs = mutableListOf<Pair<String, String>>()
            if (ao != null) {
                val keys = ao.keys()
                while (keys.hasNext()) {
                    val k = keys.next().trim()
                    val v = ao.optString(k, "").trim()
                    // Alias pairs whose trimmed key or value is empty are dropped.
                    if (k.isNotEmpty() && v.isNotEmpty()) pairs.add(k to v)
                }
            }
            t to pairs
        } catch (_: Exception) {
            emptyList<String>() to emptyList<Pair<String, String>>()
        }
        return Words(tics, aliases, loadGreetings(ctx))
    }

    private fun loadGreetings(ctx: Context): List<String> =
        try { trimAll(JSONArray(greetingsFile(ctx).readText())) } catch (_: Exception) { emptyList() }

    /**
     * A null array gives an empty list; each element is trimmed and blanks are removed, keeping
     * order, e.g. [" hi ", "", "  "] becomes ["hi"].
     */
    private fun trimAll(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = ArrayList<String>(a.length())
        for (i in 0 until a.length()) a.optString(i, "").trim().let { if (it.isNotEmpty()) out.add(it) }
        return out
    }

    @Deprecated("全局文案已下线：改用 saveBotAliases / saveBotSlots / saveBotEnabled / saveBotTargets")
    fun save(ctx: Context, tics: List<String>, aliases: List<Pair<String, String>>, greetings: List<String>): Boolean {
        val t = tics.map { it.trim() }.filter { it.isNotEmpty() }
        val g = greetings.map { it.trim() }.filter { it.isNotEmpty() }
        val pair = try {
            val po = JSONObject().apply {
                put("tics", JSONArray().apply { t.forEach { put(it) } })
                val ao = JSONObject()
                aliases.forEach { (k, v) -> k.trim().let { if (it.isNotEmpty() && v.trim().isNotEmpty()) ao.put(it, v.trim()) } }
                put("aliases", ao)
            }
            po.toString(1) to JSONArray().apply { g.forEach { put(it) } }.toString(1)
        } catch (_: Exception) { return false }
        // Both files are written even if the first write fails, and true is returned only when
        // both succeed, so one file can end up updated while the other is not.
        val phrasesOk = writeAtomic(phrasesFile(ctx), pair.first)
        val greetingsOk = writeAtomic(greetingsFile(ctx), pair.second)
        return phrasesOk && greetingsOk
    }

    // ——— 每个 bot 一份 ———

    fun botDir(ctx: Context, appid: String) = File(File(ctx.filesDir, "localbot"), appid.trim())
    /**
     * The appid is trimmed in botDir, so " a1 " and "a1" resolve to the same directory.
     */
    fun botFile(ctx: Context, appid: String, name: String) = File(botDir(ctx, appid), name)

    class Slot(
        val name: String = "",
        val at: String = "08:00",      // "08:00" 形式
        val windowMin: Int = 30,       // 窗口分钟数
        val lines: List<String> = emptyList(),
        val disabled: Boolean = false,
    )

    /**
     * These defaults match the fallbacks loadBot uses when a file or a key is missing.
     */
    class BotWords(
        val master: String = "",
        val others: String = "",
        val preset: Boolean = false,
        val enabled: Boolean = true,
        val ownerTarget: Boolean = true,
        val groupsTarget: Boolean = true,
        val slots: List<Slot> = emptyList(),
    )

    /** 读某 bot 的词：无文件/坏 json → 空/默认值。 */
    fun loadBot(ctx: Context, appid: String): BotWords {
        // A missing or unparseable phrases file leaves aliases null, and master and others then
        // load as empty strings.
        val aliases = try {
            JSONObject(botFile(ctx, appid, PHRASES).readText()).optJSONObject("aliases")
        } catch (_: Exception) { null }

        var preset = false
        var enabled = true
        var owner = true
        var groups = true
        val slots = ArrayList<Slot>()
        val gObj = try { JSONObject(botFile(ctx, appid, GREETINGS).readText()) } catch (_: Exception) { null }
        if (gObj != null) {
            preset = gObj.optBoolean("preset", false)
            enabled = gObj.optBoolean("enabled", true)
            // A single try covers targets and slots, so an exception partway through keeps the
            // slots already added and the preset and enabled values already read.
            try {
                gObj.optJSONObject("targets")?.let {
                    owner = it.optBoolean("owner", true)
                    groups = it.optBoolean("groups", true)
                }
                val arr = gObj.optJSONArray("slots")
                // With no slots array the loop runs zero times.
                for (i in 0 until (arr?.length() ?: 0)) {
                    val o = arr?.optJSONObject(i) ?: continue
                    val at = o.optString("at", "").trim()
                    val lines = trimAll(o.optJSONArray("lines"))
                    val disabled = o.optBoolean("disabled", false)
                    // 无时间的槽丢弃；无文案的槽仅在 preset 或 disabled 时保留
                    if (at.isEmpty() || (lines.isEmpty() && !preset && !disabled)) continue
                    slots.add(Slot(
                        name = o.optString("name", "").trim().ifEmpty { at },
                        at = at,
                        windowMin = o.optInt("window_min", 30).let { if (it <= 0) 30 else it },
                        lines = lines,
                        disabled = disabled,
                    ))
                }
            } catch (_: Exception) {}
        }
        return BotWords(
            master = (aliases?.optString("master", "") ?: "").trim(),
            others = (aliases?.optString("others", "") ?: "").trim(),
            preset = preset, enabled = enabled, ownerTarget = owner, groupsTarget = groups, slots = slots,
        )
    }

    /**
     * Replaces the whole per-bot phrases file with just the aliases object; any other keys in that
     * file are not carried over.
     */
    fun saveBotAliases(ctx: Context, appid: String, master: String, others: String): Boolean {
        val json = try {
            val ao = JSONObject().apply {
                put("master", master.trim())
                put("others", others.trim())
            }
            JSONObject().apply { put("aliases", ao) }.toString(1)
        } catch (_: Exception) { return false }
        return writeAtomic(botFile(ctx, appid, PHRASES), json)
    }

    fun saveBotTargets(ctx: Context, appid: String, owner: Boolean, groups: Boolean): Boolean {
        val f = botFile(ctx, appid, GREETINGS)
        // Read-modify-write: existing fields such as slots, preset and enabled are kept, and a
        // missing or unparseable file starts from an empty object.
        val root = try { JSONObject(f.readText()) } catch (_: Exception) { JSONObject() }
        return try {
            root.put("targets", JSONObject().apply { put("owner", owner); put("groups", groups) })
            val text = root.toString(1)
            writeAtomic(f, text)
        } catch (_: Exception) { false }
    }

    /**
     * Same read-modify-write pattern as saveBotTargets, touching only the enabled flag.
     */
    fun saveBotEnabled(ctx: Context, appid: String, enabled: Boolean): Boolean {
        val f = botFile(ctx, appid, GREETINGS)
        val root = try { JSONObject(f.readText()) } catch (_: Exception) { JSONObject() }
        return try {
            root.put("enabled", enabled)
            val text = root.toString(1)
            writeAtomic(f, text)
        } catch (_: Exception) { false }
    }

    /**
     * 存用户槽，仅限非 preset。
     * 保留文件中其它字段（enabled/targets）；槽位整体替换。
     */
    fun saveBotSlots(ctx: Context, appid: String, slots: List<Slot>): Boolean {
        val f = botFile(ctx, appid, GREETINGS)
        val root = try { JSONObject(f.readText()) } catch (_: Exception) { JSONObject() }
        // When the stored file is in preset mode, returns false without writing anything;
        // saveBotSlotTimes is the method that writes slots in that mode.
        if (root.optBoolean("preset", false)) return false
        return try {
            val arr = JSONArray()
            slots.forEach { s ->
                arr.put(JSONObject().apply {
                    // windowMin is written as given, even if zero or negative; loadBot maps such
                    // values back to 30 on read.
                    put("name", s.name.trim()); put("at", s.at.trim())
                    put("window_min", s.windowMin); put("disabled", s.disabled)
                    // Lines are trimmed and blanks dropped; a slot left with no lines and not
                    // disabled is skipped by loadBot on the next read, because preset is false
                    // here.
                    put("lines", JSONArray().apply { s.lines.map { it.trim() }.filter { it.isNotEmpty() }.forEach { put(it) } })
                })
            }
            // preset is set explicitly to false so a file without the key reads back the same way.
            root.put("preset", false); root.put("slots", arr)
            val text = root.toString(1)
            writeAtomic(f, text)
        } catch (_: Exception) { false }
    }

    /** 切到 preset 模式：只存插槽时间（文案置空），preset=true。 */
    fun saveBotSlotTimes(ctx: Context, appid: String, slots: List<Slot>): Boolean {
        val f = botFile(ctx, appid, GREETINGS)
        val root = try { JSONObject(f.readText()) } catch (_: Exception) { JSONObject() }
        return try {
            val arr = JSONArray()
            slots.forEach { s ->
                arr.put(JSONObject().apply {
                    // The name falls back to the time, matching the fallback in loadBot.
                    put("name", s.name.trim().ifEmpty { s.at.trim() }); put("at", s.at.trim())
                    put("window_min", s.windowMin); put("disabled", s.disabled)
                    // Lines are stored empty; loadBot keeps these slots anyway because preset is
                    // true.
                    put("lines", JSONArray())
                })
            }
            // Unlike saveBotSlots there is no preset check, so this call switches a bot into
            // preset mode regardless of its current state.
            root.put("preset", true); root.put("slots", arr)
            val text = root.toString(1)
            writeAtomic(f, text)
        } catch (_: Exception) { false }
    }

    /**
     * The text is written to "<name>.tmp" in the same directory and then renamed over the target,
     * so a reader sees the old or the new content rather than a partly written file.
     */
    private fun writeAtomic(f: File, text: String): Boolean {
        return try {
            // Creates localbot/<appid>/ on the first save for a bot.
            f.parentFile?.let { if (!it.exists()) it.mkdirs() }
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(text, Charsets.UTF_8)
            // If the first rename fails, the target is deleted and the rename is retried, and the
            // method returns the result of that second rename; between the delete and the rename
            // the file does not exist.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) } else true
        } catch (_: Exception) { false }
    }
}
