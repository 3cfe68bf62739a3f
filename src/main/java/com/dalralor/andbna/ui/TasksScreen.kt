/*
 * A Compose screen that lists one bot's daily scheduled messages from a task file shared by all
 * bots, and lets the user add or delete them. reload reads the whole JSON array on the IO
 * dispatcher and keeps only the objects whose appid equals this screen's appid. save shows the new
 * list at once, then rebuilds the file: it keeps other appids' entries and puts back this appid's
 * list, using the file's own copy of any entry whose id is already stored. Every save increments
 * refresh, which keys the LaunchedEffect, so a reload follows each write attempt.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.preference.ArrowPreference

/**
 * 定时消息：给群或私聊设一个每天固定时刻发送的消息。该页只管增删。
 */
@Composable
fun TasksScreen(metrics: Metrics, appid: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds only this appid's task objects; deletion matches by identity, so these must be the
    // same instances the rows were built from.
    var tasks by remember { mutableStateOf(emptyList<JSONObject>()) }
    // A counter used only as the LaunchedEffect key; its value means nothing beyond changing.
    var refresh by remember { mutableStateOf(0) }
    var showBox by remember { mutableStateOf(false) }
    // Notice text shown above the list; it stays until the next save replaces it.
    var msg by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // Hour and minute stay raw text while typing; they are parsed and clamped only when saving.
    var hh by remember { mutableStateOf("9") }
    var mm by remember { mutableStateOf("0") }

    fun reload() {
        scope.launch {
            // If the file text is not a JSON array, the runCatching below yields an empty list
            // instead of throwing; array items that are not objects are skipped by optJSONObject.
            val raw = withContext(Dispatchers.IO) { loadRaw(ctx) }
            tasks = runCatching {
                val arr = JSONArray(raw)
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { it.optString("appid") == appid }
            }.getOrDefault(emptyList())
        }
    }

    // all is this appid's complete new list; tasks missing from it are removed from the file.
    fun save(all: List<JSONObject>, done: String) {
        tasks = all
        scope.launch {
            val raw = withContext(Dispatchers.IO) { loadRaw(ctx) }
            val fileArr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
            val arr = JSONArray()
            // Maps id to the file's copy of this appid's entries; if ids repeat, the last one
            // wins.
            val stored = HashMap<String, JSONObject>()
            for (i in 0 until fileArr.length()) {
                val o = fileArr.optJSONObject(i)
                // Other appids' entries keep their file order; this appid's entries are all taken
                // out here and re-added after them in the order of all.
                if (o != null && o.optString("appid") != appid) arr.put(o)   // 去掉本号旧的
                else if (o != null) stored[o.optString("id")] = o
            }
            // 再放回本号新的；文件里已有的条目用文件里那份（调度器发过后改了 next）
            for (t in all) arr.put(stored[t.optString("id")] ?: t)
            // A blank result from saveRaw means success, so the done text is shown; any other text
            // is shown as the error.
            msg = withContext(Dispatchers.IO) { saveRaw(ctx, arr) }.ifBlank { done }
            // Runs even when the write failed, so the list is re-read from the file and shows what
            // was actually stored.
            refresh++
        }
    }

    // Runs on first composition and again after each save.
    LaunchedEffect(refresh) { reload() }
    BackHandler { onBack() }

    val colors = PanelColors
    val bgColor = colors.surface
    Scaffold(
        topBar = {
            SmallTopAppBar(
                title = "定时消息",
                subtitle = appid,
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Rounded.Notifications, null) } },
            )
        },
        containerColor = bgColor,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())) {
            PageColumn(metrics) {
                if (msg.isNotBlank()) { PanelNotice(msg) }
                SectionCard(metrics, spacing = 2.dp) {
                    ArrowPreference(
                        title = "添加一条",
                        summary = "到点自动发到群或私聊",
                        startAction = { Icon(Icons.Rounded.Add, null) },
                        onClick = { target = ""; text = ""; showBox = true },
                        insideMargin = PanelTokens.PrefInside,
                    )
                }
                SectionCard(metrics, title = "已设置") {
                    if (tasks.isEmpty()) {
                        Text("还没有。加一条就是每天固定时刻发一条消息。", color = colors.onSurfaceVariantSummary, fontSize = 14.sp)
                    } else {
                        tasks.forEach { t ->
                            val nextStr = runCatching {
                                // next is epoch seconds as a double, so it is multiplied by 1000
                                // to get milliseconds and shown as HH:mm in the device's default
                                // time zone; 0 or a missing value shows a dash.
                                val n = t.optDouble("next", 0.0)
                                if (n <= 0) "—" else SimpleDateFormat("HH:mm").format(Date((n * 1000).toLong()))
                            }.getOrDefault("—")
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Rounded.Notifications, null, tint = colors.onSurfaceVariantSummary)
                                Spacer(Modifier.padding(end = 10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(t.optString("text").ifBlank { "（空内容）" }, color = colors.onBackground, fontSize = 16.sp)
                                    // Only the first 12 characters of target are shown, and the
                                    // ellipsis is added even when the target is shorter.
                                    Text("$nextStr · ${t.optString("target").take(12)}…", color = colors.onSurfaceVariantSummary, fontSize = 13.sp)
                                }
                                // 本地 state 在 save 里先换成新列表，下一次删除/添加不会用旧列表；save 完 refresh 变化触发 reload
                                TextButton(text = "删除", onClick = { save(tasks.filter { it !== t }, "已删除") },
                                    colors = ButtonDefaults.textButtonColors())
                            }
                        }
                    }
                }
            }
        }
    }

    if (showBox) {
        // Dismissing only hides the dialog; nothing is saved.
        OverlayDialog(show = true, title = "添加定时消息", onDismissRequest = { showBox = false }) {
            Column(Modifier.fillMaxWidth()) {
                TextField(value = target, onValueChange = { target = it },
                    modifier = Modifier.fillMaxWidth(), label = "目标 openid（群 g 开头 / 私聊 p 开头）",
                    singleLine = true)
                Spacer(Modifier.height(10.dp))
                TextField(value = text, onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(), label = "要发的内容")
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextField(value = hh, onValueChange = { hh = it },
                        modifier = Modifier.weight(1f), label = "时", singleLine = true)
                    Spacer(Modifier.padding(horizontal = 6.dp))
                    TextField(value = mm, onValueChange = { mm = it },
                        modifier = Modifier.weight(1f), label = "分", singleLine = true)
                }
                Spacer(Modifier.height(16.dp))
                // Unparsable hour or minute falls back to 9 or 0, and out-of-range values are
                // clamped, so "25" becomes 23. The first send is today at h:mi:00 local time, or
                // tomorrow if that moment is not later than now. For example, at 10:30 a time of
                // 9:00 gives tomorrow 9:00. A trimmed target starting with "p" is stored as kind
                // c2c, and anything else, including empty, as group. The id is the current time in
                // milliseconds.
                TextButton(text = "保存", onClick = {
                    val h = hh.toIntOrNull()?.coerceIn(0, 23) ?: 9
                    val mi = mm.toIntOrNull()?.coerceIn(0, 59) ?: 0
                    val cal = java.util.Calendar.getInstance().apply {
                        set(java.util.Calendar.HOUR_OF_DAY, h)
                        set(java.util.Calendar.MINUTE, mi)
                        set(java.util.Calendar.SECOND, 0)
                    }
                    if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
                    val kind = if (target.trim().startsWith("p")) "c2c" else "group"
                    val newTask = JSONObject()
                        .put("id", System.currentTimeMillis().toString())
                        .put("appid", appid)
                        .put("kind", kind)
                        .put("target", target.trim())
                        .put("text", text.trim())
                        .put("next", cal.timeInMillis / 1000.0)
                        .put("enabled", true)
                    showBox = false
                    save(tasks + newTask, "已添加，每天 ${"%02d:%02d".format(h, mi)} 发")
                }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.textButtonColorsPrimary())
                Spacer(Modifier.height(8.dp))
                // Closes without saving; the typed values stay in state until the next add resets
                // target and text.
                TextButton(text = "取消", onClick = { showBox = false },
                    modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.textButtonColors())
            }
        }
    }
}

/** 所有 bot 的定时任务（localbot/tasks.json，一个数组）。 */
private fun loadRaw(ctx: Context): String = BotHost.taskList(ctx)

/** 整体写回；空串表示成功，否则是要显示的提示。 */
private fun saveRaw(ctx: Context, arr: JSONArray): String = BotHost.taskSave(ctx, arr.toString())
