package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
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
import com.dalralor.andbna.ui.component.PanelAnimatedNotice
import com.dalralor.andbna.ui.component.PanelChip
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelScreen
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

@Composable
fun MemoryDetailContent(metrics: Metrics, appid: String, bottomInset: Dp = 0.dp) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The state holders are kept alongside the delegates so helpers can be handed the holders and
    // write back into this screen's state.
    val chatsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var chats by chatsState
    val noticeState = remember { mutableStateOf("") }
    val notice by noticeState
    val reloadKeyState = remember { mutableStateOf(0) }
    val reloadKey by reloadKeyState
    val undoableState = remember { mutableStateOf(false) } // 当前是否可撤销
    var undoable by undoableState
    val undoSeqState = remember { mutableIntStateOf(0) }   // 变化时重新开始撤销计时
    val undoSeq by undoSeqState
    // undoSeq starts at 0, so the initial composition never clears undoable. Each bump cancels the
    // pending delay and starts a fresh 10 seconds.
    LaunchedEffect(undoSeq) { if (undoSeq > 0) { delay(10_000); undoable = false } } // 10 秒后不再可撤销
    // Reloads whenever appid changes or reloadKeyState is bumped, and replaces the whole list with
    // the result. Loading runs on the IO dispatcher, off the main thread.
    LaunchedEffect(appid, reloadKey) { chats = withContext(Dispatchers.IO) { loadMemoryChats(context, appid) } }
    // optInt gives 0 when "count" is missing, so such entries add nothing to the total.
    val countTotal = chats.sumOf { it.optInt("count") }
    // key 前缀约定：g=群、p=私聊
    val groups = chats.filter { it.optString("key").startsWith("g") }
    // Entries with a missing "key" or any other prefix land in neither list but still count toward
    // countTotal.
    val privates = chats.filter { it.optString("key").startsWith("p") }

    PanelScreen(bottomInset) {
        item("notice") { PanelAnimatedNotice(notice.isNotBlank()) { noticeContent(scope, context, appid, noticeState, undoableState, reloadKeyState) } }
        item("groups") {
            PanelGroupCard {
                Text("群 openid（${groups.size}）", fontSize = PanelTokens.EntityTitleSize, fontWeight = FontWeight(550), color = PanelColors.onSurface)
                Text("记忆键就是 g + group_openid", fontSize = PanelTokens.EntitySubtitleSize, color = PanelColors.onSurfaceVariantSummary, modifier = Modifier.padding(top = PanelTokens.InfoValueGap))
                if (groups.isEmpty()) Text("还没有记录到群", fontSize = PanelTokens.EntitySubtitleSize, color = PanelColors.onSurfaceVariantSummary, modifier = Modifier.padding(top = PanelTokens.ContentGap))
                FlowRow(Modifier.padding(top = PanelTokens.ContentGap), horizontalArrangement = Arrangement.spacedBy(PanelTokens.ButtonGap), verticalArrangement = Arrangement.spacedBy(PanelTokens.ButtonGap)) {
                    groups.forEach { g ->
                        val openid = g.optString("key").removePrefix("g") // 去掉 g 前缀还原真实群 openid
                        PanelChip(openid, onClick = {})
                    }
                }
            }
        }
        item("sessions") { PanelGroupCard {
            // Receives the card's scope (this) so its rows lay out inside this card.
            sessionsContent(countTotal, privates, groups, chatsState, scope, context, appid, noticeState, undoableState, undoSeqState, reloadKeyState, this)
        } }
    }
}
