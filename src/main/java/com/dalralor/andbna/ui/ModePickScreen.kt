/*
 * Shows every RunMode entry as a selectable row in one card, marks the row equal to current, and
 * reports the chosen mode through onPick. Taps go one of three ways: a mode whose key is "root" is
 * blocked with a notice while RootHost.hasRoot() is false, ADB waits for the callback of
 * ShizukuShell.switchToAdb, and any other mode goes straight to onPick. Two remembered values,
 * notice and busy, drive an optional banner row and gate the ADB request. allowBack chooses
 * between two top bars and decides whether a footer hint is shown.
 */
package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.local.RootHost
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.local.ShizukuShell
import com.dalralor.andbna.ui.component.PanelAnimatedNotice
import com.dalralor.andbna.ui.component.PanelChoiceRow
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelScreen
import com.dalralor.andbna.ui.component.PanelTokens
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.icons.useful.Back

/** 运行模式选择。首次启动时必选（allowBack=false）；从设置进入时可返回（allowBack=true）。 */
@Composable
fun ModePickScreen(metrics: Metrics, current: RunMode?, allowBack: Boolean, onPick: (RunMode) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // A blank value hides the banner item; every branch below reports progress or failure by
    // assigning it.
    var notice by remember { mutableStateOf("") }
    // Set before the Shizuku request and cleared only inside its callback, so ADB taps in between
    // do nothing.
    var busy by remember { mutableStateOf(false) }
    // Shared by both Text calls so neither adds the platform's extra font padding.
    val platformStyle = PlatformTextStyle(includeFontPadding = false)
    Scaffold(
        containerColor = PanelColors.surface,
        topBar = {
            if (allowBack) {
                // With a back button, leaving does not call onPick, so the current mode is left
                // unchanged.
                SmallTopAppBar(title = "选择运行模式", subtitle = "改完会立即生效", navigationIcon = {
                    IconButton(onClick = onBack) { Icon(imageVector = MiuixIcons.Useful.Back, contentDescription = null) }
                })
            } else {
                SmallTopAppBar(title = "欢迎使用 AndbnA", subtitle = "先选一个运行方式")
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), Alignment.TopStart) {
            PanelScreen(bottomInset = PanelTokens.BottomBarSafetyGap) {
                // The banner item exists only while there is text, so clearing notice removes it
                // from the list.
                if (notice.isNotBlank()) {
                    item(key = "notice") {
                        PanelAnimatedNotice(true) { PanelNotice(notice, true) }
                    }
                }
                item(key = "modes") {
                    PanelGroupCard {
                        Text(
                            "选一个用着最省心的，随时能改。",
                            color = PanelColors.onSurfaceVariantSummary,
                            fontSize = PanelTokens.InfoValueSize,
                            modifier = Modifier.padding(bottom = PanelTokens.ContentGap),
                            style = TextStyle(platformStyle = platformStyle),
                        )
                        // The divider goes under every row but the last; with three entries, rows
                        // 0 and 1 get one and row 2 does not.
                        for ((i, mode) in RunMode.entries.withIndex()) {
                            PanelChoiceRow(
                                title = mode.label,
                                subtitle = mode.summary,
                                selected = current == mode,
                                divider = i != RunMode.entries.lastIndex,
                            ) {
                                // The root check matches on the key string, not the enum value;
                                // when it fails, only the notice changes and onPick is not called.
                                if (mode.key == "root" && !RootHost.hasRoot()) {
                                    notice = "请授予 root 权限后重启应用"
                                } else if (mode == RunMode.ADB) {
                                    // ADB 模式要先经 Shizuku 授权，授权进行中不重复申请。
                                    if (!busy) {
                                        busy = true
                                        notice = "正在申请 Shizuku 授权…"
                                        // The result r carries ok, text and hint, and the state
                                        // updates are made from this callback.
                                        ShizukuShell.switchToAdb(context) { r ->
                                            busy = false
                                            // On success the banner is cleared before onPick, so
                                            // it is not left over. On failure the message names
                                            // the previous mode, or a fallback when current is
                                            // null.
                                            if (r.ok) { notice = ""; onPick(RunMode.ADB) }
                                            else notice = "没切到 ADB 模式（模式仍是「${current?.label ?: "未选"}」）；${r.text}。下一步：${r.hint}"
                                        }
                                    }
                                } else {
                                    // Modes that reach this branch are applied at once, with no
                                    // permission check.
                                    onPick(mode)
                                }
                            }
                        }
                    }
                }
                // The footer appears only on the first-launch path, to point to where the mode can
                // be changed later.
                if (!allowBack) {
                    item(key = "foot") {
                        Text(
                            "选好以后就按这个模式开跑，想换在「设置 → 运行模式」里改。",
                            color = PanelColors.onSurfaceVariantSummary,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 4.dp),
                            style = TextStyle(platformStyle = platformStyle),
                        )
                    }
                }
            }
        }
    }
}
