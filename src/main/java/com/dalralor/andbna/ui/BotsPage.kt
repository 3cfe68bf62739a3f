/*
 * Shows the list of locally configured bots and lets the user toggle, edit, delete, and start or
 * stop them in bulk. While the page is visible, it loads the list from BotStore on the IO
 * dispatcher. It then polls BotHost.snapshot() every two seconds, keeping the raw JSON string in
 * state and deriving an appid-to-status map from it. Each row is drawn as a segmented group in
 * Material mode or as a card otherwise, and both use BotActionRow. Toggles and deletes write to
 * BotStore and then replace the whole list with a fresh load, while the bulk buttons drive
 * BotHost, BotService and PullBack and update the notice and snapshot.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotService
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.local.PullBack
import com.dalralor.andbna.ui.component.PanelAnimatedNotice
import com.dalralor.andbna.ui.component.PanelDangerSolidButton
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelIconPillButton
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelScreen
import com.dalralor.andbna.ui.component.PanelSecondaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.component.material.SegmentedArrowItem
import com.dalralor.andbna.ui.component.material.SegmentedContentItem
import com.dalralor.andbna.ui.component.material.SegmentedGroup
import com.dalralor.andbna.ui.component.material.SegmentedRowItem
import com.dalralor.andbna.ui.component.material.segmentedGroupInsets

import org.json.JSONArray
import org.json.JSONObject

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.FloatingActionButton
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Delete
import top.yukonga.miuix.kmp.icon.extended.Undo
import top.yukonga.miuix.kmp.utils.PressFeedbackType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bots 管理页。
 */
@Composable
fun BotsPage(
    metrics: Metrics,
    visible: Boolean,
    bottomInset: Dp = 0.dp,
    revision: Int = 0,
    onOpenTasks: (String) -> Unit = {},
    onOpenBotEdit: (String) -> Unit = {},
    onOpenBotAdd: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty with loading true, so the spinner shows only until the first load finishes;
    // later reloads keep the old rows on screen.
    var bots by remember { mutableStateOf<List<LocalBot>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // The initial "[]" parses to an empty map, so every row falls back to the enabled-based status
    // text until the first snapshot arrives.
    var snapshotRaw by remember { mutableStateOf("[]") }
    // The string is re-parsed only when snapshotRaw changes, and pullSnapshot writes only on a
    // real change, so identical polls cause no parsing or recomposition.
    val snapshot by remember { androidx.compose.runtime.derivedStateOf { parseRuntime(snapshotRaw) } }
    var notice by remember { mutableStateOf("") }
    // Holds the appid of the single row that shows the undo/confirm pair; selecting another row's
    // delete moves confirmation to that row.
    var confirmingAppId by remember { mutableStateOf("") }
    val isSegmented = LocalUiMode.current == UiMode.Material

    // Keyed on visible and revision, so a revision bump reloads the bots; when the page is hidden,
    // the restarted effect returns at once and the polling loop of the previous run is cancelled.
    LaunchedEffect(visible, revision) {
        if (!visible) return@LaunchedEffect
        bots = withContext(Dispatchers.IO) { loadBots(context) }
        loading = false
        // Polls occur at about 120 ms, then at 2,120 ms, 4,120 ms and so on, for as long as the
        // effect stays active.
        delay(120L)
        // snapshotRaw is read at each call, so the comparison is always against the latest stored
        // string.
        pullSnapshot(snapshotRaw) { snapshotRaw = it }
        while (true) {
            delay(2_000L)
            pullSnapshot(snapshotRaw) { snapshotRaw = it }
        }
    }

    val botsSafeGap = PanelTokens.BottomBarSafetyGap
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The extra 72 dp keeps the last list item clear of the floating add button.
        PanelScreen(bottomInset = 72.dp + bottomInset) {
            item(key = "notice") {
                PanelAnimatedNotice(notice.isNotBlank()) { PanelNotice(notice) }
            }
            // The spinner shows only before the first load completes; an empty result after
            // loading shows the add prompt instead.
            if (loading && bots.isEmpty()) {
                item(key = "loading") {
                    androidx.compose.material3.CircularProgressIndicator()
                }
            } else if (bots.isEmpty()) {
                item(key = "empty") {
                    if (isSegmented) {
                        SegmentedGroup(Modifier.segmentedGroupInsets()) {
                            item {
                                SegmentedArrowItem(
                                    title = "还没有配置 bot",
                                    startIcon = Icons.Filled.Person,
                                    summary = "填入 AppID 与 AppSecret 就能加一个",
                                    onClick = onOpenBotAdd,
                                )
                            }
                        }
                    } else {
                        PanelGroupCard {
                            Text("还没有配置 bot",
                                fontSize = PanelTokens.EntityTitleSize, fontWeight = FontWeight(550), color = PanelColors.onSurface)
                            Text("填入 AppID 与 AppSecret 就能加一个",
                                fontSize = PanelTokens.EntitySubtitleSize, color = PanelColors.onSurfaceVariantSummary,
                                modifier = Modifier.padding(top = PanelTokens.InfoValueGap))
                            HorizontalDivider(modifier = Modifier.padding(vertical = PanelTokens.ButtonGap), thickness = PanelTokens.Divider, color = PanelColors.dividerLine)
                            PanelPillRow { PanelPrimaryButton("添加一个", modifier = Modifier.weight(1f), onClick = onOpenBotAdd) }
                        }
                    }
                }
            }

            for (bot in bots) {
                // Item keys are built from appid, so each row's lazy-list state follows its bot
                // across reloads.
                item(key = "bot-${bot.appid}") {
                    // A missing entry becomes "" through orEmpty, which makes the row fall back to
                    // "已启用，待启动" or "已停用".
                    val status = snapshot[bot.appid]
                    // The notice is set immediately, before the store write finishes; the switch
                    // moves once the reloaded list arrives.
                    val onToggle: (Boolean) -> Unit = { newEnabled ->
                        notice = if (newEnabled) "已启用 ${bot.appid}，重启服务后上线" else "已停用 ${bot.appid}"
                        scope.launch { applyToggle(context, bot, newEnabled, bots = { bots = it }) }
                    }
                    val onEdit = { onOpenBotEdit(bot.appid) }
                    val onTasks = { onOpenTasks(bot.appid) }
                    // Delete only arms confirmation; nothing is removed until onConfirmDelete
                    // runs.
                    val onDelete = { confirmingAppId = bot.appid }
                    val onCancelDelete = { confirmingAppId = "" }
                    // Clears the confirmation state before removal, so the row that replaces this
                    // position does not inherit the confirm buttons.
                    val onConfirmDelete: () -> Unit = {
                        confirmingAppId = ""
                        notice = "已删除 ${bot.appid}"
                        scope.launch { deleteBot(context, bot) { bots = it } }
                    }
                    if (isSegmented) {
                        BotSegmentedGroup(
                            bot = bot, status = status.orEmpty(),
                            onToggle = onToggle, onEdit = onEdit, onTasks = onTasks,
                            confirming = confirmingAppId == bot.appid,
                            onDelete = onDelete, onCancelDelete = onCancelDelete, onConfirmDelete = onConfirmDelete,
                        )
                    } else {
                        BotCard(
                            bot = bot, status = status.orEmpty(),
                            onToggle = onToggle, onEdit = onEdit, onTasks = onTasks,
                            confirming = confirmingAppId == bot.appid,
                            onDelete = onDelete, onCancelDelete = onCancelDelete, onConfirmDelete = onConfirmDelete,
                        )
                    }
                }
            }

            if (bots.isNotEmpty()) {
                item(key = "bulk") {
                    // Clears the user-stopped flag before starting, then shows the start result
                    // and forces a fresh snapshot.
                    val onStartAll: () -> Unit = {
                        PullBack.setUserStopped(context, false)
                        scope.launch { startAllBots(context, setNotice = { notice = it }, storeSnapshot = { snapshotRaw = it }) }
                    }
                    // Stops the service and all hosts, marks the stop as user-initiated in
                    // PullBack, and resets the snapshot so rows fall back to enabled/disabled text
                    // until the next poll.
                    val onStopAll = {
                        BotService.stop(context)
                        BotHost.stopAll()
                        PullBack.setUserStopped(context, true)
                        scope.launch { clearSnapshot { snapshotRaw = it } }
                        notice = "已停止"
                    }
                    if (isSegmented) {
                        SegmentedGroup(Modifier.segmentedGroupInsets()) {
                            item {
                                SegmentedContentItem {
                                    PanelPillRow {
                                        PanelSecondaryButton("启动全部", modifier = Modifier.weight(1f), onClick = onStartAll)
                                        PanelSecondaryButton("停止全部", modifier = Modifier.weight(1f), onClick = onStopAll)
                                    }
                                }
                            }
                        }
                    } else {
                        PanelGroupCard {
                            PanelPillRow {
                                PanelSecondaryButton("启动全部", modifier = Modifier.weight(1f), onClick = onStartAll)
                                PanelSecondaryButton("停止全部", modifier = Modifier.weight(1f), onClick = onStopAll)
                            }
                        }
                    }
                }
            }
        }

        // The bottom padding is 16 dp plus bottomInset minus the bottom-bar safety gap, so the
        // button follows the bar's inset.
        top.yukonga.miuix.kmp.basic.FloatingActionButton(
            onClick = onOpenBotAdd,
            modifier = Modifier.align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 16.dp + (bottomInset - botsSafeGap))
                .size(56.dp).border(0.05.dp, PanelColors.outline.copy(alpha = 0.5f), androidx.compose.foundation.shape.CircleShape),
            shape = androidx.compose.foundation.shape.CircleShape,
            containerColor = PanelColors.primary,
            shadowElevation = 4.dp,
            minWidth = 56.dp, minHeight = 56.dp,
        ) { Icon(Icons.Filled.Add, contentDescription = "添加 Bot", tint = PanelColors.onPrimary) }
    }
}

/** Segmented 模式的 Bot 行：一个 SegmentedGroup 包住「行内信息+开关」与「编辑/删除」两段。 */
@Composable
private fun BotSegmentedGroup(
    bot: LocalBot,
    status: String,
    onToggle: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onTasks: () -> Unit,
    confirming: Boolean,
    onDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    // Uses the same online/enabled fallback as BotCard, but puts the status, persona and AppID
    // into one summary line.
    val subtitle = botSubtitle(bot, status)
    SegmentedGroup(Modifier.segmentedGroupInsets()) {
        item {
            SegmentedRowItem(
                title = bot.title,
                summary = subtitle,
                icon = Icons.Filled.Smartphone,
                trailing = {
                    Switch(checked = bot.enabled, onCheckedChange = onToggle)
                },
            )
        }
        item {
            SegmentedContentItem {
                BotActionRow(confirming, onEdit, onTasks, onDelete, onCancelDelete, onConfirmDelete)
            }
        }
    }
}

/**
 * Card layout for non-Material mode, showing a title, live or fallback status line, persona/model
 * line and AppID line beside the switch, followed by the shared action row.
 */
@Composable
private fun BotCard(
    bot: LocalBot,
    status: String,
    onToggle: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onTasks: () -> Unit,
    confirming: Boolean,
    onDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    val persona = bot.persona.ifBlank { "未设置" }
    // 是否在线：status 含「已上线」/「连接中」算在线，否则回退到 enabled。
    val isOnline = status.contains("已上线") || status.contains("连接中")
    // For example, status "已上线" shows as-is; status "" with enabled true shows "已启用，待启动"; status
    // "" with enabled false shows "已停用".
    val statusLine = if (isOnline) status else if (bot.enabled) "已启用，待启动" else "已停用"

    top.yukonga.miuix.kmp.basic.Card(
        Modifier.fillMaxWidth(),
        cornerRadius = PanelTokens.CardRadius,
        insideMargin = PaddingValues(0.dp),
        pressFeedbackType = PressFeedbackType.None,
    ) {
        Column(Modifier.fillMaxWidth().padding(PanelTokens.CardInside)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(PanelTokens.ButtonGap),
            ) {
                Column(Modifier.weight(1f).padding(end = 4.dp)) {
                    Text(bot.title, fontSize = PanelTokens.EntityTitleSize, fontWeight = FontWeight(550),
                        color = PanelColors.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(statusLine, fontSize = 12.sp, fontWeight = FontWeight(550),
                        color = if (isOnline) PanelColors.primary else PanelColors.onSurfaceVariantSummary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
                    // "继承" is shown when the bot uses the global LLM setting, and "独立" is shown
                    // otherwise.
                    val modelInherit = if (bot.useGlobalLlm) "继承" else "独立"
                    Text("人格：$persona · 模型：$modelInherit",
                        fontSize = 12.sp, fontWeight = FontWeight(550),
                        color = PanelColors.onSurfaceVariantSummary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(bottom = 1.dp))
                    // A blank secret turns the AppID line to the error colour and appends a
                    // missing-AppSecret hint.
                    val secretMissing = bot.secret.isBlank()
                    val secretHint = if (secretMissing) " · 缺 AppSecret" else ""
                    Text("AppID ${bot.appid}$secretHint",
                        fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        color = if (secretMissing) PanelTokens.ErrorColor else PanelColors.onSurfaceVariantSummary,
                        modifier = Modifier.padding(top = 2.dp))
                }
                top.yukonga.miuix.kmp.basic.Switch(checked = bot.enabled, onCheckedChange = onToggle)
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = PanelTokens.ButtonGap), thickness = PanelTokens.Divider, color = PanelColors.dividerLine)
            BotActionRow(confirming, onEdit, onTasks, onDelete, onCancelDelete, onConfirmDelete)
        }
    }
}

/**
 * The three buttons (edit, scheduled messages, delete) are swapped for undo and confirm while this
 * row is the one awaiting delete confirmation.
 */
@Composable
private fun BotActionRow(
    confirming: Boolean,
    onEdit: () -> Unit,
    onTasks: () -> Unit,
    onDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    PanelPillRow {
        if (confirming) {
            PanelIconPillButton("撤销", icon = MiuixIcons.Undo, modifier = Modifier.weight(1f), onClick = onCancelDelete)
            PanelDangerSolidButton("确认", modifier = Modifier.weight(1f), onClick = onConfirmDelete)
        } else {
            PanelSecondaryButton("编辑", modifier = Modifier.weight(1f), onClick = onEdit)
            PanelSecondaryButton("定时消息", modifier = Modifier.weight(1f), onClick = onTasks)
            PanelIconPillButton("删除", icon = MiuixIcons.Delete, modifier = Modifier.weight(1f), danger = true, onClick = onDelete)
        }
    }
}

/**
 * Turns the snapshot JSON array into appid-to-status pairs; for example,
 * [{"appid":"a","status":"已上线"},3] yields {a=已上线}, with the non-object entry skipped.
 */
private fun parseRuntime(raw: String): Map<String, String> {
    val result = HashMap<String, String>()
    try {
        val array = JSONArray(raw)
        for (i in 0 until array.length()) {
            // optJSONObject returns null for entries that are not objects, so they are skipped
            // rather than failing the whole parse.
            val entry: JSONObject = array.optJSONObject(i) ?: continue
            // A missing field reads as "", and a repeated appid keeps the status of its last
            // entry.
            result[entry.optString("appid")] = entry.optString("status")
        }
    } catch (_: Exception) {}
    return result
}

/** Segmented 模式下每个 bot 的副标题：状态 · 人格 · AppID（复用 [BotCard] 的信息逻辑）。 */
private fun botSubtitle(bot: LocalBot, status: String): String {
    // Same online rule as BotCard, so both layouts show the same status wording for a given
    // snapshot.
    val st = if (status.contains("已上线") || status.contains("连接中")) status else if (bot.enabled) "已启用，待启动" else "已停用"
    val persona = bot.persona.ifBlank { "未设置" }
    // The conditional binds as a whole to the right of +, so the missing-secret suffix is appended
    // after the AppID; for example, "已停用 · 人格：未设置 · AppID x（缺 AppSecret）".
    return "$st · 人格：$persona · AppID ${bot.appid}" + if (bot.secret.isBlank()) "（缺 AppSecret）" else ""
}

/**
 * 轮询一次运行状态快照并写入。仅当快照串真的变了才更新 state，状态没变就不重组。
 */
private suspend fun pullSnapshot(current: String, store: (String) -> Unit) {
    // The snapshot is built off the main thread; only the store callback touches Compose state,
    // back in the caller's context.
    val fresh = withContext(Dispatchers.Default) { BotHost.snapshot() }
    // Writing only on difference keeps derivedStateOf from re-parsing and the list from
    // recomposing on identical polls.
    if (fresh != current) store(fresh)
}

/** 切换开关：写入存储 → 刷新 bots */
private suspend fun applyToggle(
    ctx: Context,
    b: LocalBot,
    on: Boolean,
    bots: (List<LocalBot>) -> Unit,
) {
    // The write and the reload happen in one IO block, so the returned list already includes the
    // new enabled flag.
    val next = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        BotStore.setEnabled(ctx, b.appid, on)
        BotStore.load(ctx)
    }
    // The whole list is replaced rather than patched, so any other changes in the store also
    // appear.
    bots(next)
}

/** 确认删除：移除条目 → 刷新 bots */
private suspend fun deleteBot(
    ctx: Context,
    b: LocalBot,
    bots: (List<LocalBot>) -> Unit,
) {
    // Removal and reload run together on IO, so the returned list no longer contains the deleted
    // appid.
    val next = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        BotStore.remove(ctx, b.appid)
        BotStore.load(ctx)
    }
    bots(next)
}

/** 拉起所有已启用的 bot */
private suspend fun startAllBots(ctx: Context): String =
    BotHost.startAll(ctx)

/** 启动全部：拉起所有已启用的 bot，并把结果写到 notice + refresh snapshot */
private suspend fun startAllBots(
    ctx: Context,
    setNotice: (String) -> Unit,
    storeSnapshot: (String) -> Unit,
) {
    // The one-argument overload is picked by arity and returns BotHost.startAll's text, which is
    // run on the Default dispatcher.
    val status = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
        startAllBots(ctx)
    }
    // A blank result from startAll is shown as "没有启用的 bot".
    setNotice(status.ifBlank { "没有启用的 bot" })
    // Passing "" as the current value makes any non-empty fresh snapshot be stored, so rows update
    // right after starting instead of waiting for the next poll.
    pullSnapshot("", storeSnapshot)
}

/** 停止全部后清空快照（回到初始的 "[]"），各行退回按 enabled 显示。 */
private fun clearSnapshot(store: (String) -> Unit) = store("[]")
