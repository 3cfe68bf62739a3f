package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.ui.component.PanelEntityRow
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelSecondaryButton
import com.dalralor.andbna.ui.component.PanelTertiaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Text

@Composable
fun MemoryDetailContent(
    metrics: Metrics,
    appid: String,
    bottomPadding: Dp = 0.dp
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var sessions by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var notice by remember { mutableStateOf("") }
    var refresh by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var removedCount by remember { mutableIntStateOf(0) }
    // Keyed on appid and refresh, so incrementing refresh re-runs the load. Any read or parse
    // failure shows an empty list instead of throwing.
    LaunchedEffect(appid, refresh) {
        sessions = withContext(Dispatchers.IO) {
            runCatching {
                val array = JSONArray(BotHost.memoryList(context, appid))
                // optJSONObject gives null for entries that are not objects, and those are dropped
                // here.
                List(array.length()) { array.optJSONObject(it) }.filterNotNull()
            }.getOrDefault(emptyList())
        }
    }
    // A session without a numeric "count" adds 0 to the total.
    val total = sessions.sumOf { it.optInt("count") }
    // Session keys starting with "g" are group conversations, the rest are private chats.
    val groups = sessions.filter { it.optString("key").startsWith("g") }
    // This is the exact complement of groups, so every session is counted in exactly one of the
    // two sizes.
    val dms = sessions.filterNot { it.optString("key").startsWith("g") }
    Column(modifier = Modifier.padding(bottom = bottomPadding)) {
        MemoryNotice(notice, busy) {
            scope.launch {
                busy = true
                notice = withContext(Dispatchers.IO) { BotHost.summarizeMemory(context, appid) }
                busy = false
                // The list is reloaded only after the summary call returns.
                refresh += 1
            }
        }
        PanelGroupCard {
            Text(
                text = "记忆（$total 条 / ${sessions.size} 个会话）",
                color = PanelColors.onSurface,
                fontSize = PanelTokens.EntityTitleSize,
                fontWeight = FontWeight(550)
            )
            Text(
                text = "私聊 ${dms.size} 个 · 群 ${groups.size} 个",
                modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.EntitySubtitleSize
            )
            HorizontalDivider(
                modifier = Modifier.padding(top = PanelTokens.ContentGap),
                thickness = PanelTokens.Divider,
                color = PanelColors.dividerLine
            )
            sessions.forEachIndexed { index, item ->
                val key = item.optString("key")
                PanelEntityRow(
                    icon = if (key.startsWith("g")) Icons.Filled.Forum else Icons.Filled.Person,
                    title = "${item.optString("type")} · ${key.take(18)}",
                    subtitle = "${item.optInt("count")} 条 · ${item.optString("last")}",
                    divider = index != sessions.lastIndex,
                    trailing = {
                        PanelTertiaryButton(
                            text = "删",
                            onClick = {
                                scope.launch {
                                    busy = true
                                    val removed = withContext(Dispatchers.IO) { BotHost.forgetMemory(context, appid, key) }
                                    // Only per-session deletions add to removedCount. The clear
                                    // button below leaves it unchanged.
                                    removedCount += removed
                                    notice = "已删除记忆：${removed}条"
                                    busy = false
                                    // The list is reloaded after the delete, so the row disappears
                                    // only once the IO call has finished.
                                    refresh += 1
                                }
                            }
                        )
                    }
                )
            }
            PanelPillRow(
                modifier = Modifier.padding(top = PanelTokens.ButtonGap)
            ) {
                PanelSecondaryButton("刷新", onClick = { refresh += 1 }, modifier = Modifier.weight(1f))
                PanelTertiaryButton(
                    "清空该 bot",
                    modifier = Modifier.weight(1f),
                    onClick = {
                        scope.launch {
                            busy = true
                            val removed = withContext(Dispatchers.IO) { BotHost.forgetMemory(context, appid, "") }
                            notice = "已清空记忆：${removed}条"
                            busy = false
                            refresh += 1
                        }
                    }
                )
            }
        }
    }
}

/**
 * Returns one entry per appid, and a bot whose list can't be read still gets one, possibly empty.
 * If two bots share an appid, the later one replaces the earlier.
 */
private suspend fun readLocalSessions(
    ctx: Context,
    bots: List<LocalBot>
): Map<String, List<JSONObject>> = withContext(Dispatchers.IO) {
    val sessionsByBot = HashMap<String, List<JSONObject>>()
    for (bot in bots) {
        val list = ArrayList<JSONObject>()
        try {
            // Runs on Dispatchers.IO because of the surrounding withContext.
            val array = JSONArray(BotHost.memoryList(ctx, bot.appid))
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index)
                if (item != null) {
                    list.add(item)
                }
            }
        } catch (e: Exception) {
            // A bot whose memory can't be read keeps what was collected so far.
        }
        sessionsByBot[bot.appid] = list
    }
    sessionsByBot
}
