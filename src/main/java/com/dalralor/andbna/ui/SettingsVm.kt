/*
 * Holds the settings screen's Compose state and writes each change back to storage. Each field
 * reads its starting value from SettingsPrefs, RunNotification or PullBack once, at construction.
 * Each switch or pick method first updates its state field, then saves the value, then sets msg as
 * a one-line status. Cache work runs on Dispatchers.IO inside the given scope, and the results are
 * assigned back on that scope's context.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.PullBack
import com.dalralor.andbna.local.RunNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 设置页的状态与副作用集中在一个 VM。 */
internal class SettingsVm(
    val ctx: Context,
    val scope: CoroutineScope,
) {
    var msg by mutableStateOf("")
    /**
     * Index into judgeOptions: a stored "random" gives 1, and any other value, including blank,
     * gives 0.
     */
    var judge by mutableStateOf(if (SettingsPrefs.get(ctx, "reply_judge") == "random") 1 else 0)
    var chatProb by mutableStateOf(SettingsPrefs.get(ctx, "chat_prob").ifBlank { "0.3" })
    var dailyLimit by mutableStateOf(SettingsPrefs.get(ctx, "daily_limit").ifBlank { "50" })
    var autoStart by mutableStateOf(SettingsPrefs.get(ctx, "auto_start").ifBlank { "1" } == "1")
    var runNotif by mutableStateOf(RunNotification.enabled(ctx))
    var autoPull by mutableStateOf(PullBack.autoEnabled(ctx))
    /**
     * -1 means the size has not been measured yet; refreshCache or clearCache fills it in.
     */
    var cacheBytes by mutableStateOf(-1L)

    val judgeOptions = listOf("模型判断", "随机")
    val numberKeys = KeyboardOptions(keyboardType = KeyboardType.Number)

    // LLM 摘要是 Prefs 的纯读投影，每次读取时现算
    val llmSummary: String
        get() {
            if (!keyConfigured) return "未配置（只回连通测试）"
            val main = curModel
            val vis = curVision
            return "当前：$main · 识图：${vis.ifBlank { "同主模型" }}"
        }

    /**
     * These getters read prefs again on every access, so, unlike the mutableStateOf fields,
     * changes to them do not trigger recomposition.
     */
    val curModel: String get() = SettingsPrefs.get(ctx, "llm_model").ifBlank { "deepseek-chat" }
    val curVision: String get() = SettingsPrefs.get(ctx, "llm_vision_model")
    val keyConfigured: Boolean get() = SettingsPrefs.get(ctx, "llm_key").isNotBlank()

    fun pickJudge(index: Int) {
        judge = index
        // Any index other than 1 saves "llm", and an out-of-range index shows an empty label.
        SettingsPrefs.put(ctx, "reply_judge", if (index == 1) "random" else "llm")
        msg = "已切到「${judgeOptions.getOrElse(index) { "" }}」"
    }

    fun refreshCache() {
        scope.launch { cacheBytes = withContext(Dispatchers.IO) { BotHost.imageCacheSize(ctx) } }
    }

    fun clearCache() {
        scope.launch {
            val (files, bytes) = withContext(Dispatchers.IO) { BotHost.clearImageCache(ctx) }
            // The size is measured again rather than derived by subtracting the cleared bytes.
            cacheBytes = withContext(Dispatchers.IO) { BotHost.imageCacheSize(ctx) }
            msg = if (files <= 0) "暂无缓存可清理" else "已清理 ${fmtSize(bytes)}"
        }
    }

    fun switchAutoStart(on: Boolean) {
        autoStart = on
        SettingsPrefs.put(ctx, "auto_start", if (on) "1" else "0")
        msg = if (on) "开机自启已打开" else "开机自启已关闭"
    }

    fun switchAutoPull(on: Boolean) {
        autoPull = on
        scope.launch {
            // The autoPull field flips at once, but msg appears only after the IO write finishes.
            withContext(Dispatchers.IO) { PullBack.setAutoEnabled(ctx, on) }
            msg = if (on) "自动拉回：已开启，看门狗已上岗" else "自动拉回：已关闭，看门狗已退出"
        }
    }

    fun switchRunNotif(on: Boolean) {
        runNotif = on
        // Unlike switchAutoPull, this saves on the caller's thread.
        RunNotification.set(ctx, on)
        msg = if (on) "运行通知：开" else "运行通知：关"
    }
}
