/*
 * Renders a run-control screen where the user picks a run mode, starts, stops or restarts the bot
 * service, runs a self-check and reads the log tail. All feedback flows through three remembered
 * strings: warn and msg feed the shared notice item at the top, and probe feeds a separate card
 * that its own button clears. One busy flag is shared by the ADB mode switch and the self-check,
 * so while either is pending the other is blocked. Non-ADB choices are applied at once and written
 * with ModeStore.set, while ADB is applied only inside the ShizukuShell callback when it reports
 * ok.
 */
package com.dalralor.andbna.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotService
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.ModeStore
import com.dalralor.andbna.local.RootHost
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.local.ShizukuShell
import com.dalralor.andbna.ui.component.PanelAnimatedNotice
import com.dalralor.andbna.ui.component.PanelChoiceRow
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelSecondaryButton
import com.dalralor.andbna.ui.component.PanelTertiaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.component.SecondaryTopBar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Text

/** 运行控制：切模式 + 启/停服务 + 通知权限。 */
@Composable
fun HeroDetailScreen(metrics: Metrics, onBack: () -> Unit, onModeChange: (RunMode) -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stored mode is read once when the screen is first composed; when none is stored,
    // ModeStore.initial supplies the starting value.
    var mode by remember { mutableStateOf(ModeStore.get(context) ?: ModeStore.initial(context)) }
    var msg by remember { mutableStateOf("") }
    var warn by remember { mutableStateOf("") }
    var probe by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val noFontPadding = PlatformTextStyle(includeFontPadding = false)
    // A denial only sets a message. The start button does not wait for this result before starting
    // the service.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (!granted) msg = "没给通知权限，通知栏看不到运行状态" }

    var botCount by remember { mutableIntStateOf(0) }
    // Runs once each time the screen enters composition, and the count is not reloaded afterwards.
    // Until the IO load finishes, botCount stays 0, so an early tap on start reports that there
    // are no enabled bots.
    LaunchedEffect(Unit) {
        botCount = withContext(Dispatchers.IO) { BotStore.load(context).count { it.enabled } }
    }

    // root 模式要求已有 root；ADB 模式先申请 Shizuku 授权，成功后才切换
    fun pick(m: RunMode) {
        // This check runs before warn and msg are cleared, so a rejected root pick leaves any
        // earlier msg on screen beside the new warning.
        if (m.key == "root" && !RootHost.hasRoot()) {
            warn = "请授予 root 权限后重启应用"
            return
        }
        warn = ""
        msg = ""
        if (m == RunMode.ADB) {
            // Repeated ADB taps are dropped while a Shizuku request is pending; a running
            // self-check also blocks the switch, since both use busy.
            if (busy) return
            busy = true
            msg = "正在申请 Shizuku 授权…"
            ShizukuShell.switchToAdb(context) { r ->
                busy = false
                if (r.ok) {
                    mode = RunMode.ADB
                    onModeChange(RunMode.ADB)
                    msg = "已切到「ADB 模式」；${r.text}"
                } else {
                    // mode has not been changed on this path, so mode.label still names the
                    // previous mode in the warning.
                    msg = ""
                    warn = "没切到 ADB 模式（模式仍是「${mode.label}」）；${r.text}。下一步：${r.hint}"
                }
            }
            return
        }
        // Every mode except ADB takes effect immediately, and the service is not restarted here,
        // which matches the hint text shown in the card.
        mode = m
        ModeStore.set(context, m)
        onModeChange(m)
        msg = "已切到「${m.label}」"
    }

    Scaffold(
        containerColor = PanelColors.surface,
        topBar = {
            SecondaryTopBar(
                title = "运行控制",
                subtitle = "当前：${mode.label}",
                onBack = onBack
            )
        }
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(
                PanelTokens.PageHorizontal,
                PanelTokens.PageTop,
                PanelTokens.PageHorizontal,
                PanelTokens.BottomBarSafetyGap
            ),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.CardSpacing)
        ) {
            // The notice item exists only while warn or msg has text. warn is drawn above msg and
            // is the only one passed true as the second argument.
            if (warn.isNotBlank() || msg.isNotBlank()) item(key = "notice") {
                PanelAnimatedNotice(true) {
                    Column {
                        if (warn.isNotBlank()) {
                            PanelNotice(warn, true)
                        }
                        if (msg.isNotBlank()) {
                            PanelNotice(msg)
                        }
                    }
                }
            }

            // —— 模式 ——
            item(key = "modes") {
                PanelGroupCard {
                    Text(
                        "换模式后要重启服务才生效",
                        Modifier.padding(bottom = PanelTokens.ContentGap),
                        color = PanelColors.onSurfaceVariantSummary,
                        fontSize = PanelTokens.InfoValueSize,
                        style = TextStyle(platformStyle = noFontPadding)
                    )
                    // Each row keeps its click lambda across recompositions until context,
                    // onModeChange or the entry's ordinal changes. Every row except the last draws
                    // a divider.
                    RunMode.entries.forEachIndexed { index, m ->
                        val onClick: () -> Unit = remember(context, onModeChange, m.ordinal) {
                            { pick(m) }
                        }
                        PanelChoiceRow(
                            title = m.label,
                            subtitle = m.summary,
                            selected = m == mode,
                            divider = index != RunMode.entries.lastIndex,
                            onClick = onClick
                        )
                    }
                }
            }

            // —— 服务控制 ——
            item(key = "control") {
                PanelGroupCard {
                    Text(
                        "启用中的 bot：$botCount 个",
                        Modifier.padding(bottom = PanelTokens.ButtonRowTopGap),
                        color = PanelColors.onSurfaceVariantSummary,
                        fontSize = PanelTokens.InfoValueSize,
                        style = TextStyle(platformStyle = noFontPadding)
                    )
                    PanelPillRow(fillWidth = false) {
                        PanelPrimaryButton(
                            text = "启动",
                            onClick = {
                                if (botCount == 0) msg = "没有启用中的 bot，去「Bot」页添加"
                                else {
                                    // The notification permission is requested only on API 33 and
                                    // above. launch returns at once, so init and start below run
                                    // before the user answers.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                        launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                    // Start calls BotHost.init before BotService.start. Stop and
                                    // restart tear down in the reverse order, stopping the service
                                    // and then BotHost.stopAll.
                                    BotHost.init(context)
                                    BotService.start(context)
                                    msg = "已拉起服务（$botCount 个 bot）"
                                }
                            }
                        )
                        PanelSecondaryButton(
                            text = "停止",
                            onClick = {
                                BotService.stop(context)
                                BotHost.stopAll()
                                msg = "已停止"
                            }
                        )
                        PanelSecondaryButton(
                            text = "重启",
                            onClick = {
                                BotService.stop(context)
                                BotHost.stopAll()
                                scope.launch {
                                    // Restart waits 800 ms between tearing down and starting
                                    // again, without checking botCount. The delay runs in the
                                    // screen's coroutine scope, so if the screen leaves
                                    // composition during the wait, the coroutine is cancelled and
                                    // the start never happens.
                                    delay(800L)
                                    BotHost.init(context)
                                    BotService.start(context)
                                    msg = "已重启"
                                }
                            }
                        )
                    }
                    PanelPillRow(
                        modifier = Modifier.padding(top = PanelTokens.ButtonGap),
                        fillWidth = false
                    ) {
                        PanelTertiaryButton(
                            text = if (busy) "自检中…" else "自检",
                            enabled = !busy,
                            onClick = {
                                busy = true
                                scope.launch {
                                    // The probe runs on the Default dispatcher and replaces any
                                    // earlier probe text; busy is cleared only after it returns,
                                    // which re-enables this button and the ADB switch.
                                    probe = withContext(Dispatchers.Default) { BotHost.probe() }
                                    busy = false
                                }
                            }
                        )
                        PanelTertiaryButton(
                            text = "读日志",
                            onClick = {
                                scope.launch {
                                    // The log tail is read on IO. Only its last 600 characters are
                                    // kept, so a 1,000-character tail shows characters 401 to
                                    // 1,000. It overwrites msg, which replaces any earlier status
                                    // in the notice.
                                    val tail = withContext(Dispatchers.IO) { BotHost.logTail(120) }
                                    msg = if (tail.isBlank()) "日志是空的" else tail.takeLast(600)
                                }
                            }
                        )
                    }
                }
            }

            // This card is composed only while probe has text and shows it in a monospace font.
            if (probe.isNotBlank()) item(key = "probe") {
                PanelGroupCard {
                    Text(
                        probe,
                        color = PanelColors.onSurfaceVariantSummary,
                        fontSize = PanelTokens.InfoValueSize,
                        fontFamily = FontFamily.Monospace
                    )
                    HorizontalDivider(
                        Modifier.padding(vertical = PanelTokens.ButtonGap),
                        thickness = PanelTokens.Divider,
                        color = PanelColors.dividerLine
                    )
                    PanelPillRow(fillWidth = false) {
                        // Setting probe to an empty string removes this whole item on the next
                        // recomposition; the lambda is created once and kept by remember.
                        PanelTertiaryButton(
                            text = "收起",
                            onClick = remember { { probe = "" } }
                        )
                    }
                }
            }
        }
    }
}
