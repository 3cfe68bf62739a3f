/*
 * Keeps local-mode bot accounts as a JSON array in the app's files directory, and keeps the chosen
 * AppID plus LLM and search settings in the "andbna_local" preferences. load parses the file. If
 * no bot comes out, it turns the old single-account preference into a first bot. It rewrites the
 * file when any stored secret fails SecureStore.isEncrypted. Every mutator reloads the whole list,
 * changes entries matched by appid and saves the full list back, so it works on what is on disk
 * right now. enabledJson and writeLlmJson export enabled bots and the LLM settings as JSON, and
 * the API key never goes into llm.json.
 */
package com.dalralor.andbna.local

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 多账号本地模式存储(Kotlin 版):
 *  • bots:  /files/localbots.json   —— 多条账号 {appid, secret, persona, enabled}(敏感值加密落盘)
 *  • selected: andbna_local(SP)     —— 当前正在聊天的 AppID
 *  • LLM 配置: andbna_local(SP)     —— api/model/vision/key 等(key 加密)
 *  首次升级时把旧的单账号配置自动迁成第一条 bot。
 */
object BotStore {

    /**
     * Single backing file shared by load and save; every mutator rewrites it whole.
     */
    private fun file(ctx: Context) = File(ctx.filesDir, "localbots.json")

    // 启动迁移:旧明文 secrets 重写为密文落盘
    fun load(ctx: Context): List<LocalBot> {
        val f = file(ctx)
        val out = ArrayList<LocalBot>()
        var migrate = false
        if (f.exists()) {
            try {
                val arr = JSONArray(f.readText())
                for (i in 0 until arr.length()) {
                    // A bad entry stops parsing at that point, but bots read before it are kept.
                    // Later entries are lost on the next save.
                    try {
                        val o = arr.optJSONObject(i) ?: continue
                        val sec = o.optString("secret")
                        // One plaintext secret is enough. For example, two bots with one
                        // unencrypted secret set migrate, and the whole list is re-saved.
                        if (sec.isNotEmpty() && !SecureStore.isEncrypted(sec)) migrate = true
                        out.add(LocalBot.from(o))
                    } catch (_: Exception) { break }
                }
            } catch (_: Exception) { migrate = false }
        }
        // 无 bots 文件但旧单账号配置存在 → 迁为第一条
        if (out.isEmpty()) {
            // Runs both when the file is missing and when it parsed to nothing. An outer parse
            // failure clears migrate and leaves out empty, so this branch may still write a new
            // file.
            val sp = ctx.getSharedPreferences("andbna_local", Context.MODE_PRIVATE)
            val aid = sp.getString("local_appid", "") ?: ""
            val sec = SecureStore.readPref(sp, "local_secret")
            if (aid.isNotBlank()) {
                // The legacy bot starts enabled and takes the persona currently selected in
                // PersonaAssets. Both the AppID and the secret are trimmed.
                out.add(LocalBot(aid.trim(), sec.trim(), PersonaAssets.selected(ctx), true))
                // Saves at once, so the next load finds the file and skips this legacy path.
                save(ctx, out)
            }
        }
        // Rewrites through LocalBot.toJson so the plaintext secrets found above are stored again
        // in the current form.
        if (migrate) save(ctx, out)
        return out
    }

    fun save(ctx: Context, bots: List<LocalBot>) {
        val arr = JSONArray()
        for (b in bots) arr.put(b.toJson())
        // Write errors are swallowed, and callers get no signal that nothing was saved.
        try { file(ctx).writeText(arr.toString(2)) } catch (_: Exception) {}
    }

    fun upsert(ctx: Context, bot: LocalBot) {
        val bots = load(ctx).toMutableList()
        // Matches on exact appid, and only the first match is replaced. An unknown appid is
        // appended at the end.
        val i = bots.indexOfFirst { it.appid == bot.appid }
        if (i >= 0) bots[i] = bot else bots.add(bot)
        save(ctx, bots)
    }

    fun remove(ctx: Context, appid: String) {
        // Drops every entry with this appid, including duplicates. Removing an absent appid still
        // rewrites the file.
        val bots = load(ctx).filter { it.appid != appid }
        save(ctx, bots)
    }

    fun setEnabled(ctx: Context, appid: String, enabled: Boolean) {
        // map keeps list order and changes every entry whose appid matches.
        save(ctx, load(ctx).map { if (it.appid == appid) it.copy(enabled = enabled) else it })
    }

    fun setPersona(ctx: Context, appid: String, persona: String) {
        save(ctx, load(ctx).map { if (it.appid == appid) it.copy(persona = persona) else it })
    }

    /** 启用的账号配置 JSON。 */
    fun enabledJson(ctx: Context): String {
        val arr = JSONArray()
        for (b in load(ctx).filter { it.enabled }) {
            // Exports only enabled bots, with secret taken from the LocalBot in memory, and adds
            // name and use_global_llm. The output is compact, unlike the indented file.
            arr.put(JSONObject().put("appid", b.appid).put("secret", b.secret)
                .put("persona", b.persona).put("enabled", b.enabled).put("name", b.name)
                .put("use_global_llm", b.useGlobalLlm))
        }
        return arr.toString()
    }

    // 当前正在聊天的 AppID(sp andbna_local.selected_bot)
    fun selectedAppid(ctx: Context): String =
        ctx.getSharedPreferences("andbna_local", Context.MODE_PRIVATE).getString("selected_bot", "") ?: ""
    /**
     * apply() writes asynchronously, and a read right after it in the same process still sees the
     * new value.
     */
    fun selectAppid(ctx: Context, appid: String) =
        ctx.getSharedPreferences("andbna_local", Context.MODE_PRIVATE)
            .edit().putString("selected_bot", appid).apply()

    // ── LLM 配置(sp andbna_local)──
    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("andbna_local", Context.MODE_PRIVATE)
    /**
     * The key goes through SecureStore, unlike the plain-string settings below.
     */
    var Context.llmKey: String get() = SecureStore.readPref(sp(this), "llm_key")
        set(v) { SecureStore.writePref(sp(this), "llm_key", v) }
    var Context.llmApi: String get() = sp(this).getString("llm_api", "") ?: ""
        set(v) = sp(this).edit().putString("llm_api", v.trim()).apply()
    var Context.llmModel: String get() = sp(this).getString("llm_model", "") ?: ""
        set(v) = sp(this).edit().putString("llm_model", v.trim()).apply()
    /**
     * Falls back to the older "vision_model" key. If llm_vision_model is blank and vision_model is
     * "v1", the getter returns "v1".
     */
    var Context.llmVisionModel: String
        get() = (sp(this).getString("llm_vision_model", "") ?: "").ifBlank { sp(this).getString("vision_model", "") ?: "" }
        set(v) = sp(this).edit().putString("llm_vision_model", v.trim()).apply()
    var Context.llmJudgeModel: String get() = sp(this).getString("llm_judge_model", "") ?: ""
        set(v) = sp(this).edit().putString("llm_judge_model", v.trim()).apply()
    var Context.llmSummaryModel: String get() = sp(this).getString("llm_summary_model", "") ?: ""
        set(v) = sp(this).edit().putString("llm_summary_model", v.trim()).apply()
    var Context.llmSearchModel: String get() = sp(this).getString("llm_search_model", "") ?: ""
        set(v) = sp(this).edit().putString("llm_search_model", v.trim()).apply()
    /**
     * The setter turns blank input into "131072", so the getter only sees blank from data written
     * elsewhere.
     */
    var Context.llmContextWindow: String get() = sp(this).getString("llm_context_window", "131072").orEmpty().ifBlank { "131072" }
        set(v) = sp(this).edit().putString("llm_context_window", v.trim().ifBlank { "131072" }).apply()
    /**
     * Flags are stored as "1" or "0". Any trimmed value other than "0" reads true, and a missing
     * value reads true.
     */
    var Context.webSearchEnabled: Boolean get() = (sp(this).getString("web_search_enabled", "1") ?: "1").trim() != "0"
        set(v) = sp(this).edit().putString("web_search_enabled", if (v) "1" else "0").apply()
    var Context.searchPersonaStyle: Boolean get() = (sp(this).getString("search_persona_style", "1") ?: "1").trim() != "0"
        set(v) = sp(this).edit().putString("search_persona_style", if (v) "1" else "0").apply()
    var Context.searchProvider: String get() = sp(this).getString("search_provider", "deepseek").orEmpty().ifBlank { "deepseek" }
        set(v) = sp(this).edit().putString("search_provider", v.trim().ifBlank { "deepseek" }).apply()
    var Context.searchBase: String get() = sp(this).getString("search_base", "") ?: ""
        set(v) = sp(this).edit().putString("search_base", v.trim()).apply()
    var Context.searchAuth: String get() = sp(this).getString("search_auth", "") ?: ""
        set(v) = sp(this).edit().putString("search_auth", v.trim()).apply()
    var Context.searchFields: String get() = sp(this).getString("search_fields", "results[].title,url,summary").orEmpty().ifBlank { "results[].title,url,summary" }
        set(v) = sp(this).edit().putString("search_fields", v.trim().ifBlank { "results[].title,url,summary" }).apply()
    var Context.searchAutoDecide: Boolean get() = (sp(this).getString("search_auto_decide", "1") ?: "1").trim() != "0"
        set(v) = sp(this).edit().putString("search_auto_decide", if (v) "1" else "0").apply()
    var Context.llmReasoningEffort: String get() = sp(this).getString("llm_reasoning_effort", "") ?: ""
        set(v) = sp(this).edit().putString("llm_reasoning_effort", v.trim()).apply()
    var Context.replyJudge: String get() = sp(this).getString("reply_judge", "llm").orEmpty().ifBlank { "llm" }
        set(v) = sp(this).edit().putString("reply_judge", v.trim().ifBlank { "llm" }).apply()
    val Context.chatProb: String get() = sp(this).getString("chat_prob", "0.3").orEmpty().ifBlank { "0.3" }
    /** Settings' 每日上限 as typed; bot_runner reads blank or non-numeric text as 50. */
    val Context.dailyLimit: String get() = sp(this).getString("daily_limit", "").orEmpty()
    /**
     * Opposite default from the flags above: only a trimmed "1" is true, so a missing value reads
     * false.
     */
    val Context.groupAutochat: Boolean get() = sp(this).getString("group_autochat", "0")?.trim() == "1"

    /** 把本机 LLM 配置写成 JSON 文件:
     *  • /files/localbot/llm.json    —— 对话 LLM 及搜索配置
     */
    fun writeLlmJson(ctx: Context) {
        // 对话 LLM:模型为空时默认 deepseek-chat
        val jo = JSONObject().put("api", ctx.llmApi).put("model", ctx.llmModel.ifBlank { "deepseek-chat" })
            .put("vision_model", ctx.llmVisionModel).put("judge_model", ctx.llmJudgeModel).put("summary_model", ctx.llmSummaryModel).put("search_model", ctx.llmSearchModel).put("reasoning_effort", ctx.llmReasoningEffort).put("context_window", ctx.llmContextWindow.toIntOrNull() ?: 131072).put("web_search_enabled", ctx.webSearchEnabled).put("search_persona_style", ctx.searchPersonaStyle).put("search_auto_decide", ctx.searchAutoDecide)
            .put("search_provider", ctx.searchProvider).put("search_base", ctx.searchBase)
            .put("search_auth", ctx.searchAuth).put("search_fields", ctx.searchFields)
        // api_key 不写进 llm.json。
        try {
            // parentFile.mkdirs creates localbot/ first. A context_window like "abc" is written as
            // 131072, and a blank model is written as "deepseek-chat". Write failures are ignored.
            File(ctx.filesDir, "localbot/llm.json").apply { parentFile?.mkdirs() }.writeText(jo.toString(2))
        } catch (_: Exception) {}
    }
}
