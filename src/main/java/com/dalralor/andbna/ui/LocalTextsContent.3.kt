package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.ui.component.PanelAnimatedNotice
import com.dalralor.andbna.ui.component.PanelEntityRow
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelInfoRow
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.component.material.SegmentedGroup
import com.dalralor.andbna.ui.component.material.SegmentedInfoItem
import com.dalralor.andbna.ui.component.material.SegmentedRowItem
import com.dalralor.andbna.ui.component.material.segmentedGroupInsets
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Text

// Fills the panel screen's lazy list with the notice, overview, per-bot, empty and names sections.
private fun LazyListScope.buildPanelScreen(
    scope: CoroutineScope,
    context: Context,
    bots: MutableState<List<LocalBot>>,
    sessionsByAppid: MutableState<Map<String, List<JSONObject>>>,
    selectedAppid: MutableState<String>,
    editing: MutableState<Boolean>,
    editTarget: MutableState<String>,
    draftText: MutableState<String>,
    counter: MutableIntState,
    noticeText: MutableState<String>,
    sessionVersion: MutableIntState,
    useSegmented: Boolean,
    enabledCount: Int,
    sessions: List<JSONObject>,
    entryCount: Int,
    memoryHits: List<Map.Entry<String, Int>>,
    showAll: Boolean,
    onBotClick: (String) -> Unit
) {
    item(key = "notice") {
        // The notice stays hidden while its text is blank, including text that is only whitespace.
        PanelAnimatedNotice(
            visible = noticeText.value.isNotBlank(),
        ) {
            LocalTextsNotice(scope, context, noticeText, draftText, editing, counter)
        }
    }

    item(key = "overview") {
        if (useSegmented) {
            SegmentedGroup(modifier = Modifier.segmentedGroupInsets()) {
                item { SegmentedInfoItem("启用 bot", "$enabledCount 个", Icons.Filled.Smartphone) }
                item { SegmentedInfoItem("会话", "${sessions.size} 个", Icons.Filled.Forum) }
                item { SegmentedInfoItem("条目", "$entryCount 条", Icons.Filled.Notes) }
            }
        } else {
            PanelGroupCard {
                PanelInfoRow(Icons.Filled.Smartphone, "启用 bot", "$enabledCount 个")
                PanelInfoRow(Icons.Filled.Forum, "会话", "${sessions.size} 个")
                PanelInfoRow(Icons.Filled.Notes, "条目", "$entryCount 条", true)
            }
        }
    }

    // Each bot becomes its own lazy item keyed "bot-" plus its appid, so appids must be unique; a
    // repeated key makes the lazy list throw. The prefix keeps these keys apart from the fixed
    // section keys.
    for (bot in bots.value) {
        // A bot with no entry in the map gets an empty session list rather than null.
        val botSessions = sessionsByAppid.value[bot.appid].orEmpty()
        val expanded = selectedAppid.value == bot.appid
        // A bot that is neither selected nor shown under showAll lists only its first 4 sessions.
        // The full list is still passed alongside the trimmed one.
        val visibleSessions = if (expanded || showAll) botSessions else botSessions.take(4)
        item(key = "bot-${bot.appid}") {
            LocalBotItem(
                useSegmented, bot, botSessions, visibleSessions, expanded, showAll, scope, context, onBotClick,
                editTarget, selectedAppid, noticeText, draftText, editing, sessionVersion, counter,
            )
        }
    }
    // This placeholder appears only when there are no bots, taking the place of the per-bot items.
    if (bots.value.isEmpty()) {
        item(key = "empty") {
            if (useSegmented) SegmentedGroup(modifier = Modifier.segmentedGroupInsets()) { item { SegmentedInfoItem("没有启用中的 bot", "请在宿主里启用") } }
            else PanelGroupCard { PanelInfoRow(Icons.Filled.Smartphone, "没有启用中的 bot", "请在宿主里启用") }
        }
    }

    item(key = "names") {
        if (useSegmented) {
            SegmentedGroup(modifier = Modifier.segmentedGroupInsets()) {
                item { Text("称呼表", fontWeight = FontWeight(550), color = PanelColors.onSurface) }
                // Names are capped at 8 here as in the card layout below. An empty list shows a
                // hint instead.
                if (memoryHits.isEmpty()) item { Text("记忆里还没有称呼 —— 先聊几句再回来看", fontSize = PanelTokens.EntitySubtitleSize, color = PanelColors.onSurfaceVariantSummary) }
                else memoryHits.take(8).forEach { (name, count) -> item { SegmentedRowItem(name, "记忆里出现 $count 条", Icons.Filled.Person) } }
            }
        } else {
            PanelGroupCard {
                Text("称呼表", fontSize = PanelTokens.EntityTitleSize, fontWeight = FontWeight(550), color = PanelColors.onSurface)
                HorizontalDivider(Modifier.padding(top = PanelTokens.ContentGap), color = PanelColors.dividerLine, thickness = PanelTokens.Divider)
                // At most 8 names are listed, and only the last shown row drops its divider. With
                // 10 hits, rows 0 to 6 get a divider and row 7 does not.
                if (memoryHits.isEmpty()) Text("记忆里还没有称呼 —— 先聊几句再回来看", fontSize = PanelTokens.EntitySubtitleSize, color = PanelColors.onSurfaceVariantSummary, modifier = Modifier.padding(vertical = PanelTokens.ContentGap))
                else memoryHits.take(8).forEachIndexed { index, (name, count) ->
                    PanelEntityRow(Icons.Filled.Person, name, "记忆里出现 $count 条", index != memoryHits.take(8).lastIndex)
                }
            }
        }
    }

}
