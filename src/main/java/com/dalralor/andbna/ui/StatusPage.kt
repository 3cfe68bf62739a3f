/*
 * Renders the home status screen: while visible it polls the bot host's state text and derives the
 * hero card's title, subtitle, tone and mode label from keywords in that text. It also shows the
 * enabled-bot and memory counts and offers start, stop and self-check controls. The start, stop
 * and self-check buttons pass the screen's own MutableState objects to helper coroutines, so
 * whatever those coroutines write appears here directly. The run mode decides whether the resource
 * card and the root or ADB setup cards are added, and each setup card runs its own probes on IO
 * behind a busy flag. probeSummary, uptimeText and countText turn raw output, timestamps and
 * counts into the short lines shown.
 */
package com.dalralor.andbna.ui

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotService
import com.dalralor.andbna.local.ModeStore
import com.dalralor.andbna.local.PullBack
import com.dalralor.andbna.local.RootHost
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.local.ShizukuShell
import com.dalralor.andbna.local.ShizukuState
import com.dalralor.andbna.ui.component.PanelAnimatedNotice
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelInfoRow
import com.dalralor.andbna.ui.component.PanelModePill
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelScreen
import com.dalralor.andbna.ui.component.PanelSecondaryButton
import com.dalralor.andbna.ui.component.PanelStatCard
import com.dalralor.andbna.ui.component.PanelTertiaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.design.StatusColors
import com.dalralor.andbna.ui.design.StatusTone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.utils.PressFeedbackType

@Composable
fun StatusPage(
    visible: Boolean,
    bottomInset: Dp = 0.dp,
    onOpenDetail: () -> Unit = {},
    mode: RunMode? = null,
) {
    // All parameters pass through unchanged, including a null mode, which LocalStatusContent
    // resolves itself.
    LocalStatusContent(visible, bottomInset, onOpenDetail, mode)
}

@Composable
private fun LocalStatusContent(
    visible: Boolean,
    bottomInset: Dp,
    onOpenDetail: () -> Unit,
    mode: RunMode?,
) {
    val ctx = LocalContext.current
    // Coroutines launched from button handlers run in this scope, so they are cancelled when the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    // 当前托管模式：外面传进来就用外面的，免得自己再查
    val curMode = mode ?: ModeStore.get(ctx) ?: ModeStore.initial(ctx)
    // The first frame shows the live state text, else the last non-blank text saved by the poll
    // loop, else "连接中" if the service is alive, else blank. This avoids showing "未运行" before the
    // first poll. The state object itself is kept because the start button hands it to
    // statusTextPoller.
    val statusState = remember {
        mutableStateOf(
            BotHost.stateText()
                .takeIf { it.isNotBlank() }
                ?: Prefs.get(ctx, "last_state").takeIf { it.isNotBlank() }
                ?: if (BotService.alive) "连接中" else ""
        )
    }
    var status by statusState
    var botCount by remember { mutableIntStateOf(0) }
    var onlineSince by remember { mutableLongStateOf(0L) }
    var fgSince by remember { mutableLongStateOf(0L) }
    var now by remember { mutableLongStateOf(0L) }
    // pending holds a transitional title such as "启动中". The poll loop clears it once status reads
    // as running, and the state object is shared with statusTextPoller.
    val pendingState = remember { mutableStateOf("") }
    var pending by pendingState
    // -1 means the count has not been fetched yet; countText renders it as a dash.
    var memCount by remember { mutableIntStateOf(-1) }
    // 自检结果一行，30 秒后自动清掉
    val probeLineState = remember { mutableStateOf("") }
    var probeLine by probeLineState
    val probeOkState = remember { mutableStateOf(true) }
    var probeOk by probeOkState
    var pullText by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    var noticeOk by remember { mutableStateOf(true) }
    // probing disables the start, stop and self-check buttons until probeUpdater writes false back
    // through this state object.
    val probingState = remember { mutableStateOf(false) }
    var probing by probingState

    // 没给通知权限就提示一句：bot 照跑，但通知栏看不到
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            noticeOk = false
            notice = "没给通知权限：bot 仍在跑，但通知栏看不到，也更容易被系统清掉"
        }
    }
    // 刚开 app：有可用的已启用 bot 且还没在跑，就拉起来
    LaunchedEffect(Unit) {
        // This effect is keyed on Unit, so it runs once each time the page enters composition.
        // Auto-start needs at least one enabled bot with both appid and secret filled in, and a
        // host that is not already running.
        val bots = withContext(Dispatchers.IO) { loadBots(ctx) }
        botCount = bots.count { it.enabled }
        val runnable = bots.filter { it.enabled && it.appid.isNotBlank() && it.secret.isNotBlank() }
        if (runnable.isNotEmpty() && !BotHost.isRunning()) {
            BotHost.init(ctx); BotService.start(ctx)
            // This makes the hero title read "启动中" until the poll loop sees a running status and
            // clears it.
            pending = "启动中"
        }
    }
    // 轮询 bot 状态；切走状态页不拉，省电
    LaunchedEffect(visible, curMode) {
        // The effect restarts whenever visibility or mode changes. Returning here stops polling
        // while hidden, and the delay inside the loop gives the cancellation point.
        if (!visible) return@LaunchedEffect
        while (true) {
            // 非空状态记下来，下次打开先显示它
            val s = BotHost.stateText()
            if (s.isNotBlank()) Prefs.put(ctx, "last_state", s)
            status = s
            // The enabled-bot count is re-read on every poll, so bots enabled on another page show
            // up here without a restart.
            botCount = withContext(Dispatchers.IO) { countEnabledBots(ctx) }
            // 拉回状态按当前托管模式取
            pullText = withContext(Dispatchers.IO) { PullBack.statusText(ctx, curMode) }
            fgSince = withContext(Dispatchers.IO) { BotService.aliveSince(ctx) }
            now = System.currentTimeMillis()
            // Running is decided by keywords alone: the text must contain "已上线" or "连接中". The same
            // test is repeated below for rendering.
            val running = status.contains("已上线") || status.contains("连接中")
            if (running && onlineSince == 0L) onlineSince = System.currentTimeMillis()
            if (running && pending.isNotBlank()) pending = ""
            // The online timestamp is cleared only when the host has also stopped. A brief drop in
            // status text while the host is still running keeps the original start time.
            if (!running && onlineSince != 0L && !BotHost.isRunning()) onlineSince = 0L
            // Polls every 3 s while running, every 0.8 s while the host is up but not yet online
            // so the switch shows quickly, and every 1 s otherwise.
            delay(if (running) 3000L else if (BotHost.isRunning()) 800L else 1000L)
        }
    }
    // 每 15 秒拉一次记忆条数；拉到之前是 -1，显示「—」
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        while (true) {
            // Runs on its own 15 s loop, separate from the status poll, and only while visible.
            memCount = withContext(Dispatchers.IO) { BotService.memoryCount(ctx) }
            delay(15_000)
        }
    }
    // 自检结果只展示 30 秒
    LaunchedEffect(probeLine) {
        // The effect is keyed on the text, so a new result cancels the pending timer and starts a
        // fresh 30 s. Clearing the text restarts the effect, which then returns here at once.
        if (probeLine.isBlank()) return@LaunchedEffect
        delay(30_000)
        probeLine = ""
    }

    // 下面从 bot 状态推出首页卡片的文案
    val online = status.contains("已上线") || status.contains("连接中")
    // failed only affects the tone. When both online and failed keywords appear, online wins
    // because it is checked first.
    val failed = status.contains("失败") || status.contains("异常")
    val heroTone = when {
        online -> StatusTone.Ok
        failed -> StatusTone.Error
        else -> StatusTone.Idle
    }
    val heroTitle = when {
        online -> "运行中"
        pending.isNotBlank() -> pending
        BotHost.isRunning() -> "启动中"
        else -> "未运行"
    }
    // Gives the process start as wall-clock time by subtracting the process age from now. For
    // example, now 1,000,000 with elapsedRealtime 500,000 and a process start at 200,000 gives an
    // age of 300,000, so procStartAt is 700,000.
    val procStartAt = System.currentTimeMillis() -
        (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
    // Reading this state makes the composition depend on it, so each poll's write recomposes the
    // page and recomputes the uptime.
    now // 读一下轮询时间，让已运行时长跟着刷新
    // Uptime prefers the foreground-service start, then the process start, then the first poll
    // that saw it online. The bare "已运行" appears only when none of these are positive.
    val fgText = when {
        online && fgSince > 0L -> "已运行 ${uptimeText(fgSince)}"
        online && procStartAt > 0L -> "已运行 ${uptimeText(procStartAt)}"
        online && onlineSince > 0L -> "已运行 ${uptimeText(onlineSince)}"
        // This only applies before the status reads online, because the online branches above come
        // first and the poll loop clears pending once running.
        pending == "启动中" -> "正在拉起 Python 与 $botCount 个 bot…"
        online -> "已运行"
        BotHost.isRunning() -> "正在连接…"
        else -> status.ifBlank { "点这里开始" }
    }
    // The pill shows the mode only while online; otherwise it reads "未启动" whatever the mode is.
    val modeLabel = if (online) modeShort(curMode) else "未启动"
    PanelScreen(bottomInset = bottomInset) {
        item(key = "hero") {
            StatusHeroCard(
                title = heroTitle,
                subtitle = fgText,
                modeLabel = modeLabel,
                tone = heroTone,
                onClick = onOpenDetail,
            )
        }
        // The notice item exists only while there is text. It is set by the start and stop buttons
        // and by the notification-permission callback.
        if (notice.isNotBlank()) {
            item(key = "notice") {
                PanelAnimatedNotice(true) { PanelNotice(notice, isError = !noticeOk) }
            }
        }
        item(key = "stats") {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(PanelTokens.StatGap),
            ) {
                // Both cards go through countText, so the memory card shows a dash until the first
                // fetch replaces -1.
                PanelStatCard(countText(botCount), "启用 bot", Modifier.weight(1f))
                PanelStatCard(countText(memCount), "条记忆", Modifier.weight(1f))
            }
        }
        // 资源占用卡只给 root/ADB 托管看
        if (curMode != RunMode.NORMAL) {
            item(key = "resource") { ResourceUsageCard(visible) }
        }
        item(key = "info") {
            PanelGroupCard {
                PanelInfoRow(Icons.Filled.Refresh, "自动拉回", pullText.ifBlank { "检测中…" })
                // The data directory path is read on every recomposition of this item.
                val dataDir = BotHost.dataDir(ctx).absolutePath
                PanelInfoRow(Icons.Filled.Folder, "数据目录", dataDir, divider = true)
            }
        }
        item(key = "control") {
            PanelGroupCard {
                PanelPillRow {
                    PanelPrimaryButton(
                        text = "启动",
                        modifier = Modifier.weight(1f),
                        enabled = !online && !probing && botCount > 0
                    ) {
                        if (botCount == 0) {
                            noticeOk = false
                            notice = "还没有启用中的 bot，去「Bot」页添加并启用"
                        } else {
                            // On Android 13 and later this asks for notification permission. If it
                            // is denied, the launcher callback replaces the start notice with a
                            // warning, but the service start below is not blocked.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            BotHost.init(ctx); BotService.start(ctx)
                            // 手动启动后清掉「用户停止」标记
                            PullBack.setUserStopped(ctx, false)
                            noticeOk = true
                            notice = "已拉起前台服务（$botCount 个 bot）"
                            pending = "启动中"
                            // The state holders themselves are passed, so statusTextPoller's
                            // writes to status and pending land in the same state this page
                            // renders.
                            scope.launch { statusTextPoller(statusState, pendingState) }
                        }
                    }
                    PanelSecondaryButton(
                        text = "停止",
                        modifier = Modifier.weight(1f),
                        enabled = online && !probing
                    ) {
                        // 标记用户主动停止，免得自动拉回又把 bot 拉起来
                        BotService.stop(ctx); BotHost.stopAll()
                        // The stop button is enabled only while online and not probing.
                        PullBack.setUserStopped(ctx, true)
                        noticeOk = true; notice = "已请求停止"
                    }
                    PanelSecondaryButton(
                        text = "自检",
                        modifier = Modifier.weight(1f),
                        enabled = !probing
                    ) {
                        // Setting probing before launching disables all three buttons for the
                        // whole run. probeUpdater receives the state holders so it can write the
                        // result and reset probing itself.
                        probing = true
                        scope.launch { probeUpdater(probeOkState, probeLineState, probingState) }
                    }
                }
                // One slot serves both phases: "自检中…" while probing, then the result line until
                // its 30 s timer clears it.
                PanelAnimatedNotice(probing || probeLine.isNotBlank()) {
                    if (probing) PanelNotice("自检中…") else PanelNotice(probeLine, isError = !probeOk)
                }
            }
        }
        // 按托管模式追加配置卡
        if (curMode == RunMode.ROOT) item(key = "root") { RootCard() }
        if (curMode == RunMode.ADB) item(key = "adb") { AdbCard() }
    }
}

// 首页大卡的状态图标
private val HeroIconRunning = Icons.Rounded.CheckCircleOutline
/**
 * Only the Ok tone uses the check icon; every other tone, including Idle, uses the error outline.
 */
private val HeroIconStopped = Icons.Rounded.ErrorOutline

/**
 * The whole card is clickable through onClick. The tone picks the icon, the icon tint, the pill
 * highlight and the card background, while the title and subtitle are clipped to one line each.
 */
@Composable
private fun StatusHeroCard(
    title: String,
    subtitle: String,
    modeLabel: String,
    tone: StatusTone,
    onClick: () -> Unit,
) {
    val icon = if (tone == StatusTone.Ok) HeroIconRunning else HeroIconStopped
    val accent = StatusColors.accent(tone)
    // The icon tint is resolved separately from the accent, and every tone without its own branch
    // falls back to the summary text colour.
    val fg = when (tone) {
        StatusTone.Ok -> StatusColors.OkAccent
        StatusTone.Error -> PanelColors.error
        StatusTone.Warn -> StatusColors.WarnAccent
        else -> PanelColors.onSurfaceVariantSummary
    }
    val bg = StatusColors.surface(tone)
    // 整卡可点，Tilt 按压反馈
    Card(
        colors = CardDefaults.defaultColors(
            color = bg,
            )
        ,
        cornerRadius = PanelTokens.CardRadius,
        modifier = Modifier
            .fillMaxWidth()
        ,
        insideMargin = PaddingValues(0.dp),
        pressFeedbackType = PressFeedbackType.Tilt,
        showIndication = false,
        onClick = onClick,
    ) {
        // The minimum height keeps the card size stable when the subtitle is short.
        Box(Modifier.fillMaxWidth().heightIn(min = PanelTokens.HeroMinHeight)) {
            // 大图标压在右下角，偏出卡片一部分
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = PanelTokens.HeroIconOffsetX, y = PanelTokens.HeroIconOffsetY)
                    .size(PanelTokens.HeroIconSize),
                tint = fg,
            )
            Column(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(horizontal = PanelTokens.HeroPadding),
                verticalArrangement = Arrangement.spacedBy(PanelTokens.HeroTextGap),
                horizontalAlignment = Alignment.Start,
            ) {
                PanelModePill(text = modeLabel, highlight = accent)
                Text(
                    text = title,
                    color = PanelColors.onSurface,
                    fontSize = PanelTokens.HeroTitleSize,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = PanelTokens.HeroTitleLineHeight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = subtitle,
                    color = PanelColors.onSurfaceVariantSummary,
                    fontSize = PanelTokens.HeroSubtitleSize,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Used to show raw shell output in the ADB card, full width and in a monospace font.
 */
@Composable private fun MonoText(text: String) {
    // 等宽显示原文
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = PanelColors.onSurfaceVariantSummary,
        fontSize = PanelTokens.HeroSubtitleSize,
        fontFamily = FontFamily.Monospace,
    )
}

/**
 * Any negative count shows a dash, which covers the -1 "not yet fetched" value.
 */
private fun countText(n: Int): String = if (n < 0) "—" else n.toString()

/**
 * 把自检的多行输出缩成状态页要展示的一句话。
 * 返回 (ok, text)：成功用主色，失败用 error 色。
 */
internal fun probeSummary(raw: String): Pair<Boolean, String> {
    // Blank lines are dropped and every line is trimmed, so a marker line is matched wherever it
    // sits in the output.
    val lines = raw.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    if (lines.isEmpty()) return false to "自检失败：没有输出"
    // 带 ✗ 的行优先：模块名 + 括号里的原因
    lines.firstOrNull { it.contains("✗") }?.let {
        val mod = it.substringBefore(' ').trim()
        val detail = it.substringAfter("✗", "").trim()
        return false to "自检失败：" + (if (mod.isNotBlank()) "$mod 导入失败" else "依赖导入出错") +
            (if (detail.isNotBlank()) "（$detail）" else "")
    }
    // 整段是执行失败：取第一行，最多 40 字
    if (raw.startsWith("Python 没起来") || raw.startsWith("自检失败")) {
        return false to "自检失败：" + lines.first().removePrefix("自检失败：").take(40)
    }
    // 其余算通过：列出 python 版本和 botpy 结果
    val py = probeSummaryValue(lines, "python")
    val bot = probeSummaryValue(lines, "botpy")
    val parts = mutableListOf<String>()
    if (py != null) parts.add("python $py")
    parts.add(if (bot == null) "botpy 未见" else if (bot == "ok") "botpy 正常" else "botpy $bot")
    return true to "自检通过：" + parts.joinToString(" · ")
}

/**
 * Returns the rest of the first line that starts with the prefix, trimmed, or null when no line
 * matches or nothing follows the prefix.
 */
private fun probeSummaryValue(lines: List<String>, prefix: String): String? =
    lines.firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)?.trim()
        ?.takeIf { it.isNotEmpty() }

/**
 * The when has no else, so adding a RunMode value will not compile until a label is added here and
 * in modeShort.
 */
fun modeText(mode: RunMode): String = when (mode) {
    RunMode.ROOT -> "root 托管"; RunMode.ADB -> "ADB 托管"; RunMode.NORMAL -> "本机托管"
}

/** 状态页用的短名，不带「托管」后缀 */
fun modeShort(mode: RunMode): String = when (mode) {
    RunMode.ROOT -> "root"; RunMode.ADB -> "ADB"; RunMode.NORMAL -> "普通"
}

@Composable private fun RootCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as null so the row reads "检测中…" until loadRootState returns.
    var rootOk by remember { mutableStateOf<Boolean?>(null) }   // null=探测中
    val wlOkState = remember { mutableStateOf(false) }
    var wlOk by wlOkState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // busy stays true during the initial probe, so both buttons stay disabled until both results
    // are in.
    LaunchedEffect(Unit) {
        busy = true
        val (hasRoot, whitelisted) = withContext(Dispatchers.IO) { loadRootState(ctx) }
        rootOk = hasRoot; wlOk = whitelisted; busy = false
    }
    PanelGroupCard {
        PanelInfoRow(
            Icons.Filled.Security, "root 托管",
            when (rootOk) { null -> "检测中…"; true -> "已获得 root（uid 0）"; false -> "没有拿到 root 权限" },
        )
        PanelInfoRow(
            Icons.Filled.Smartphone, "电池白名单",
            if (wlOk) "已加入" else "未加入", divider = true,
        )
        PanelPillRow(Modifier.padding(top = PanelTokens.ButtonRowTopGap), fillWidth = false) {
            // The button is blocked only once root is known to be missing; while rootOk is still
            // null, busy is what disables it.
            PanelPrimaryButton(
                "加白名单",
                enabled = !busy && rootOk != false,
            ) {
                busy = true
                // The helper gets the state holders so it can write the note, the whitelist flag
                // and busy after it finishes.
                scope.launch { rootWhitelistRefresh(ctx, noteState, wlOkState, busyState) }
            }
            PanelSecondaryButton("移出", enabled = !busy, destructive = true) {
                busy = true
                scope.launch {
                    // The command output becomes the note, and then the whitelist state is re-read
                    // rather than assumed, with busy cleared only after both steps.
                    note = withContext(Dispatchers.IO) { RootHost.unwhitelist(ctx.packageName) }.out
                    wlOk = withContext(Dispatchers.IO) { rootWhitelistCheck(ctx) }
                    busy = false
                }
            }
        }

        PanelAnimatedNotice(note.isNotBlank()) {
            PanelNotice(note)
        }
    }
}

// ADB（Shizuku）托管的配置卡
@Composable private fun AdbCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var shizukuOk by remember { mutableStateOf(false) }
    var granted by remember { mutableStateOf(false) }
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val bumpState = remember { mutableIntStateOf(0) }
    // Incrementing this value re-runs the state probe below, because the effect is keyed on it.
    var bump by bumpState   // +1 触发重查
    LaunchedEffect(bump) {
        busy = true
        val st = withContext(Dispatchers.IO) { ShizukuShell.state(ctx) }
        // Any state other than NOT_RUNNING counts as running, while granted requires exactly
        // GRANTED.
        shizukuOk = st != ShizukuState.NOT_RUNNING
        granted = st == ShizukuState.GRANTED
        busy = false
    }
    PanelGroupCard {
        PanelInfoRow(
            Icons.Filled.Smartphone, "ADB 托管（Shizuku）",
            // 按下一步该做什么来写
            when {
                busy -> "检测中…"
                !shizukuOk -> "Shizuku 没在运行"
                !granted -> "Shizuku 在运行，本 App 未授权"
                else -> "已授权，可以做后台豁免"
            },
        )
        // The bound flag is read directly during composition, so this row reflects it whenever the
        // card recomposes, for example after a recheck toggles busy.
        PanelInfoRow(Icons.Filled.Security, "shell 服务", if (ShizukuShell.bound) "已连上" else "未连接", divider = true)
        PanelPillRow(Modifier.padding(top = PanelTokens.ButtonRowTopGap), fillWidth = false) {
            PanelPrimaryButton("授权", enabled = !busy) {
                busy = true; note = "正在申请 Shizuku 授权…"
                // The callback updates the flags from the returned auth state, shows the text
                // alone on success or adds the hint on failure, and then bumps to re-probe the
                // state.
                ShizukuShell.ensureAuthorized(ctx) { r ->
                    busy = false
                    shizukuOk = r.auth != ShizukuState.NOT_RUNNING
                    granted = r.auth == ShizukuState.GRANTED
                    note = if (r.ok) r.text else "${r.text}。下一步：${r.hint}"
                    bump += 1
                }
            }
            // Binding the shell needs authorization. The helper receives the bump state so it can
            // trigger a recheck when it is done.
            PanelSecondaryButton("连接 shell", enabled = !busy && granted) {
                busy = true
                scope.launch { awaitBindAndReport(ctx, noteState, busyState, bumpState) }
            }
        }
        // 次要操作单独放第二行
        PanelPillRow(Modifier.padding(top = PanelTokens.ButtonGap), fillWidth = false) {
            // Whitelisting goes through the bound shell service, so the button stays disabled
            // until the shell is connected.
            PanelTertiaryButton("加白名单", enabled = !busy && ShizukuShell.bound) {
                busy = true
                scope.launch { runWhitelist(ctx, noteState, busyState, bumpState) }
            }
            PanelTertiaryButton("重新检测", enabled = !busy) { bump += 1 }
        }
        Text(
            "建议使用 Shizuku 13.7 及以上版本（旧版在 Android 17 上服务会自行退出）",
            modifier = Modifier.padding(top = PanelTokens.ButtonRowTopGap),
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelTokens.OnboardListNoteSize,
            lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
        )
        Text(
            "换过 Shizuku 版本后要重启本 App 才会重新绑定（Shizuku 只在新进程里下发通道）",
            modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelTokens.OnboardListNoteSize,
        )

        PanelAnimatedNotice(note.isNotBlank()) {
            MonoText(note)
        }
    }
}

/** 已运行多久：按分钟 / 小时 / 天粗粒度显示 */
private fun uptimeText(sinceMs: Long): String {
    // Uses whole minutes rounded down, and clamps a start time in the future to 0. For example,
    // 125 minutes reads as "2 小时" and 1,500 minutes as "1 天".
    val elapsedMin = ((System.currentTimeMillis() - sinceMs) / 60000).coerceAtLeast(0)
    return when {
        elapsedMin < 1 -> "不到 1 分钟"
        elapsedMin < 60 -> "$elapsedMin 分钟"
        elapsedMin < 24 * 60 -> "${elapsedMin / 60} 小时"
        else -> "${elapsedMin / (24 * 60)} 天"
    }
}
