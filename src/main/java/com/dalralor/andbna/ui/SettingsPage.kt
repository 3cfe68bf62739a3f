/*
 * Renders the settings screen in one of two visual styles, chosen by the current UI mode, and both
 * bodies show the same groups in the same order under the same item keys. SettingsPage keeps one
 * SettingsVm per composition, resolves the run mode, bundles the navigation callbacks into
 * SettingsActions and hands them to the Miuix or the Material body. Rows read their values from
 * the view model and send changes back through its methods. The two free-text numbers are the
 * exception: they write both the view model field and SettingsPrefs directly. The backup panel's
 * open flag is local state, set by the backup row in either body and cleared by the panel's own
 * callback.
 */
package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalralor.andbna.data.OnboardStore
import com.dalralor.andbna.local.ModeStore
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.ui.component.PanelAnimatedNotice
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.material.SegmentedArrowItem
import com.dalralor.andbna.ui.component.material.SegmentedDropdownItem
import com.dalralor.andbna.ui.component.material.SegmentedGroup
import com.dalralor.andbna.ui.component.material.SegmentedMetrics
import com.dalralor.andbna.ui.component.material.SegmentedSwitchItem
import com.dalralor.andbna.ui.component.material.SegmentedValueItem
import com.dalralor.andbna.ui.component.material.segmentedGroupInsets
import com.dalralor.andbna.ui.component.miuix.EditText

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

import java.util.Locale

/**
 * Entry composable for the settings tab. Every callback defaults to a no-op, so a caller passes
 * only the destinations it handles. visible drives the cache refresh below, and bottomInset
 * becomes the list's bottom content padding. When mode is given, it takes precedence over the
 * stored run mode.
 */
@Composable
fun SettingsPage(
    metrics: Metrics,
    visible: Boolean,
    bottomInset: Dp = 0.dp,
    onReselectMode: () -> Unit = {},
    onOpenLog: () -> Unit = {},
    onOpenTheme: () -> Unit = {},
    onOpenTexts: () -> Unit = {},
    onOpenAbout: () -> Unit = {},
    onOpenModelConfig: () -> Unit = {},
    onReplayOnboarding: () -> Unit = {},
    mode: RunMode? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once per composition with no keys, so the same view model, with its context and
    // scope, survives recompositions, and a later LocalContext value does not replace it.
    val vm = remember { SettingsVm(ctx, scope) }
    // The mode falls back in order: the passed mode, then ModeStore.get, then ModeStore.initial. A
    // caller-supplied mode therefore always wins over stored state.
    val currentMode = mode ?: ModeStore.get(ctx) ?: ModeStore.initial(ctx)

    // Rebuilt on every recomposition; it only groups the seven callbacks so each body takes one
    // parameter instead of seven.
    val actions = SettingsActions(
        onReselectMode = onReselectMode,
        onOpenLog = onOpenLog,
        onOpenTheme = onOpenTheme,
        onOpenTexts = onOpenTexts,
        onOpenAbout = onOpenAbout,
        onOpenModelConfig = onOpenModelConfig,
        onReplayOnboarding = onReplayOnboarding,
    )

    // Kept here, outside the style branch, so switching between the Miuix and Material bodies
    // keeps the flag. It is set only by the backup row and cleared only by the panel's close
    // callback.
    var backupVisible by remember { mutableStateOf(false) }
    // 页面可见时刷新缓存占用。
    LaunchedEffect(visible) {
        // The effect restarts each time visible changes, so the cache is re-read on every switch
        // to visible, and nothing runs when the page becomes hidden.
        if (visible) vm.refreshCache()
    }

    // Any UI mode other than Material falls through to the Miuix body.
    if (LocalUiMode.current == UiMode.Material) {
        MaterialSettingsBody(vm, actions, bottomInset, currentMode) { backupVisible = true }
    } else {
        MiuixSettingsBody(vm, actions, bottomInset, currentMode) { backupVisible = true }
    }
    // Composed after whichever body is shown; it receives the flag and a close callback that
    // resets it to false.
    BackupPanel(backupVisible) { backupVisible = false }

}

/**
 * Miuix-styled list in which each group is a Card from SettingsMiuixGroup. The list itself
 * supplies 12 dp of side padding, so rows need no horizontal inset of their own. onOpenBackup is
 * the only action not taken from SettingsActions, because the panel flag belongs to the caller.
 */
@Composable
private fun MiuixSettingsBody(
    vm: SettingsVm,
    actions: SettingsActions,
    bottomInset: Dp,
    curMode: RunMode,
    onOpenBackup: () -> Unit,
) {
    // The 12 dp top content padding adds to each card's own 12 dp top padding. The first group
    // therefore sits 24 dp below the list top, and later groups are 12 dp apart.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = bottomInset),
    ) {
        // The notice slot is always in the list. PanelAnimatedNotice shows it only while vm.msg
        // has non-blank text, so a whitespace-only message stays hidden as well.
        item(key = "notice") {
            PanelAnimatedNotice(visible = vm.msg.isNotBlank()) {
                PanelNotice(vm.msg)
            }
        }
        item(key = "look") {
            SettingsMiuixGroup {
                ArrowPreference(
                    title = "主题设置",
                    startAction = { RowIcon(Icons.Filled.Tune) },
                    onClick = actions.onOpenTheme,
                )
                // The selected index comes from uiModeIndex of the current UiModeStore value, and
                // a pick is passed straight to setUiMode with the view model's context.
                OverlayDropdownPreference(
                    items = uiModeLabels(),
                    selectedIndex = uiModeIndex(UiModeStore.current),
                    title = "界面风格",
                    startAction = { RowIcon(Icons.Filled.Palette) },
                    onSelectedIndexChange = { setUiMode(vm.ctx, it) },
                )
            }
        }
        item(key = "cache") {
            SettingsMiuixGroup {
                // The summary comes from cacheSummary(vm.cacheBytes); a count of zero or less
                // shows the no-cache text, and tapping calls vm.clearCache.
                ArrowPreference(
                    title = "清理识图缓存",
                    summary = cacheSummary(vm.cacheBytes),
                    startAction = { RowIcon(Icons.Filled.Delete) },
                    onClick = { vm.clearCache() },
                )
            }
        }
        item(key = "llm") {
            SettingsMiuixGroup {
                ArrowPreference(
                    title = "模型配置",
                    summary = vm.llmSummary,
                    startAction = { RowIcon(Icons.Filled.Key) },
                    onClick = actions.onOpenModelConfig,
                )
            }
        }
        item(key = "reply") {
            SettingsMiuixGroup {
                // Picks go through vm.pickJudge, and the chat-probability field below is enabled
                // only while vm.judge equals 1.
                OverlayDropdownPreference(
                    items = vm.judgeOptions,
                    selectedIndex = vm.judge,
                    title = "回复判定",
                    summary = "非 @ 消息是否插话",
                    startAction = { RowIcon(Icons.Filled.Notes) },
                    onSelectedIndexChange = { vm.pickJudge(it) },
                )
                // Each edit first updates vm.chatProb and then writes the same raw string to
                // SettingsPrefs under chat_prob, so every keystroke is stored as typed.
                EditText(
                    title = "闲聊概率",
                    value = vm.chatProb,
                    onValueChange = { new -> vm.chatProb = new; SettingsPrefs.put(vm.ctx, "chat_prob", new) },
                    keyboardOptions = vm.numberKeys,
                    enabled = vm.judge == 1,
                    leadingIcon = Icons.Filled.Forum,
                )
                // Same pattern under daily_limit, but with no enabled condition, so this field
                // stays editable whatever judge index is chosen.
                EditText(
                    title = "每日上限",
                    value = vm.dailyLimit,
                    onValueChange = { new -> vm.dailyLimit = new; SettingsPrefs.put(vm.ctx, "daily_limit", new) },
                    keyboardOptions = vm.numberKeys,
                    leadingIcon = Icons.Filled.Speed,
                )
            }
        }
        item(key = "boot") {
            SettingsMiuixGroup {
                // The summary text follows vm.autoStart. Toggles go through vm.switchAutoStart
                // with the requested value rather than writing the field directly.
                SwitchPreference(
                    checked = vm.autoStart,
                    onCheckedChange = { vm.switchAutoStart(it) },
                    title = "开机自动启动",
                    summary = if (vm.autoStart) "已开启" else "已关闭",
                    startAction = { RowIcon(Icons.Filled.PlayArrow) },
                )
                SwitchPreference(
                    checked = vm.runNotif,
                    onCheckedChange = { vm.switchRunNotif(it) },
                    title = "运行中的通知栏提醒",
                    summary = "在通知栏显示一条运行中消息，也可以点击跳转至软件",
                    startAction = { RowIcon(Icons.Filled.Notifications) },
                )
                // Shows the resolved run mode's label. Tapping only calls onReselectMode; this
                // page never changes the mode itself.
                ArrowPreference(
                    title = "运行模式",
                    summary = curMode.label,
                    startAction = { RowIcon(Icons.Filled.Security) },
                    onClick = actions.onReselectMode,
                )
                // Auto-pull is offered for every mode except NORMAL. Under NORMAL the row is not
                // composed at all.
                if (curMode != RunMode.NORMAL) {
                    SwitchPreference(
                        checked = vm.autoPull,
                        onCheckedChange = { vm.switchAutoPull(it) },
                        title = "自动拉回",
                        summary = if (vm.autoPull) "已开启 · 被杀后自动拉回来" else "已关闭 · 被杀后不会拉起",
                        startAction = { RowIcon(Icons.Filled.Refresh) },
                    )
                }
            }
        }
        item(key = "pages") {
            SettingsMiuixGroup {
                ArrowPreference(
                    title = "人格 / 文案",
                    summary = "切换角色预设、直接编辑文本文件",
                    startAction = { RowIcon(Icons.Filled.Person) },
                    onClick = actions.onOpenTexts,
                )
                ArrowPreference(
                    title = "日志",
                    summary = "查看 / 导出到系统文件",
                    startAction = { RowIcon(Icons.Filled.Notes) },
                    onClick = actions.onOpenLog,
                )
                // This is the one entry that opens a local panel through onOpenBackup instead of
                // calling a navigation callback.
                ArrowPreference(
                    title = "备份与恢复",
                    summary = "导出 / 导入配置，一键备份与换机迁移",
                    startAction = { RowIcon(Icons.Rounded.Backup) },
                    onClick = onOpenBackup,
                )
            }
        }
        item(key = "about") {
            SettingsMiuixGroup {
                ArrowPreference(
                    title = "关于",
                    summary = "版本、技术信息与开源致谢",
                    startAction = { RowIcon(Icons.Filled.Info) },
                    onClick = actions.onOpenAbout,
                )
            }
        }
        // The onboarding item is added to the list only when OnboardStore.available is true;
        // otherwise the list ends with the about group.
        if (OnboardStore.available) item(key = "onboard") {
            SettingsMiuixGroup {
                ArrowPreference(
                    title = "重看使用引导",
                    summary = "清掉完成标记，重新走一遍 5 步引导",
                    startAction = { RowIcon(Icons.Filled.Refresh) },
                    onClick = actions.onReplayOnboarding,
                )
            }
        }
    }
}

/**
 * Wraps a group's rows in a full-width Card. Its 12 dp top padding is the only gap between
 * consecutive Miuix groups.
 */
@Composable
private fun SettingsMiuixGroup(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
    ) {
        content()
    }
}

/**
 * Material counterpart with the same keys, rows and callbacks. Groups are SegmentedGroup blocks
 * spaced by settingsGroupPadding, and each row is registered through the group's own item builder.
 */
@Composable
private fun MaterialSettingsBody(
    vm: SettingsVm,
    actions: SettingsActions,
    bottomInset: Dp,
    curMode: RunMode,
    onOpenBackup: () -> Unit,
) {
    // Unlike the Miuix list, this list has no horizontal padding. Side insets come from
    // segmentedGroupInsets on each group and from SegmentedMetrics.groupHorizontal for the notice.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = bottomInset),
    ) {
        item(key = "notice") {
            PanelAnimatedNotice(visible = vm.msg.isNotBlank()) {
                // The notice is not inside a SegmentedGroup, so it takes
                // SegmentedMetrics.groupHorizontal directly to get side padding, since the list
                // has none.
                Column(modifier = Modifier.padding(horizontal = SegmentedMetrics.groupHorizontal)) {
                    PanelNotice(vm.msg)
                }
            }
        }
        item(key = "look") {
            SegmentedGroup(modifier = settingsGroupPadding()) {
                item {
                    SegmentedArrowItem(
                        title = "主题设置",
                        startIcon = Icons.Filled.Tune,
                        onClick = actions.onOpenTheme,
                    )
                }
                item {
                    SegmentedDropdownItem(
                        title = "界面风格",
                        startIcon = Icons.Filled.Palette,
                        items = uiModeLabels(),
                        selectedIndex = uiModeIndex(UiModeStore.current),
                        onSelectedIndexChange = { setUiMode(vm.ctx, it) },
                    )
                }
            }
        }
        item(key = "cache") {
            SegmentedGroup(modifier = settingsGroupPadding()) {
                item {
                    SegmentedArrowItem(
                        title = "清理识图缓存",
                        startIcon = Icons.Filled.Delete,
                        summary = cacheSummary(vm.cacheBytes),
                        onClick = { vm.clearCache() },
                    )
                }
            }
        }
        item(key = "llm") {
            SegmentedGroup(modifier = settingsGroupPadding()) {
                item {
                    SegmentedArrowItem(
                        title = "模型配置",
                        startIcon = Icons.Filled.Key,
                        summary = vm.llmSummary,
                        onClick = actions.onOpenModelConfig,
                    )
                }
            }
        }
        item(key = "reply") {
            SegmentedGroup(modifier = settingsGroupPadding()) {
                item {
                    SegmentedDropdownItem(
                        title = "回复判定",
                        summary = "非 @ 消息是否插话",
                        startIcon = Icons.Filled.Notes,
                        items = vm.judgeOptions,
                        selectedIndex = vm.judge,
                        onSelectedIndexChange = { vm.pickJudge(it) },
                    )
                }
                // Both value rows set colorizeEnabledValue. This one is also disabled unless
                // vm.judge is 1, matching the Miuix field.
                item {
                    SegmentedValueItem(
                        title = "闲聊概率",
                        value = vm.chatProb,
                        onValueChange = { new -> vm.chatProb = new; SettingsPrefs.put(vm.ctx, "chat_prob", new) },
                        startIcon = Icons.Filled.Forum,
                        enabled = vm.judge == 1,
                        colorizeEnabledValue = true,
                    )
                }
                item {
                    SegmentedValueItem(
                        title = "每日上限",
                        value = vm.dailyLimit,
                        onValueChange = { new -> vm.dailyLimit = new; SettingsPrefs.put(vm.ctx, "daily_limit", new) },
                        startIcon = Icons.Filled.Speed,
                        colorizeEnabledValue = true,
                    )
                }
            }
        }
        item(key = "boot") {
            SegmentedGroup(modifier = settingsGroupPadding()) {
                item {
                    SegmentedSwitchItem(
                        title = "开机自动启动",
                        checked = vm.autoStart,
                        startIcon = Icons.Filled.PlayArrow,
                        summary = if (vm.autoStart) "已开启" else "已关闭",
                        onCheckedChange = { vm.switchAutoStart(it) },
                    )
                }
                item {
                    SegmentedSwitchItem(
                        title = "运行中的通知栏提醒",
                        checked = vm.runNotif,
                        startIcon = Icons.Filled.Notifications,
                        summary = "在通知栏显示一条运行中消息，也可以点击跳转至软件",
                        onCheckedChange = { vm.switchRunNotif(it) },
                    )
                }
                item {
                    SegmentedArrowItem(
                        title = "运行模式",
                        startIcon = Icons.Filled.Security,
                        summary = curMode.label,
                        onClick = actions.onReselectMode,
                    )
                }
                // As in the Miuix body, the auto-pull item is added to the group only when the
                // mode is not NORMAL.
                if (curMode != RunMode.NORMAL) {
                    item {
                        SegmentedSwitchItem(
                            title = "自动拉回",
                            checked = vm.autoPull,
                            startIcon = Icons.Filled.Refresh,
                            summary = if (vm.autoPull) "已开启 · 被杀后自动拉回来" else "已关闭 · 被杀后不会拉起",
                            onCheckedChange = { vm.switchAutoPull(it) },
                        )
                    }
                }
            }
        }
        item(key = "pages") {
            SegmentedGroup(modifier = settingsGroupPadding()) {
                item {
                    SegmentedArrowItem(
                        title = "人格 / 文案",
                        startIcon = Icons.Filled.Person,
                        summary = "切换角色预设、直接编辑文本文件",
                        onClick = actions.onOpenTexts,
                    )
                }
                item {
                    SegmentedArrowItem(
                        title = "日志",
                        startIcon = Icons.Filled.Notes,
                        summary = "查看 / 导出到系统文件",
                        onClick = actions.onOpenLog,
                    )
                }
                item {
                    SegmentedArrowItem(
                        title = "备份与恢复",
                        startIcon = Icons.Rounded.Backup,
                        summary = "导出 / 导入配置，一键备份与换机迁移",
                        onClick = onOpenBackup,
                    )
                }
            }
        }
        item(key = "about") {
            SegmentedGroup(modifier = settingsGroupPadding()) {
                item {
                    SegmentedArrowItem(
                        title = "关于",
                        startIcon = Icons.Filled.Info,
                        summary = "版本、技术信息与开源致谢",
                        onClick = actions.onOpenAbout,
                    )
                }
            }
        }
        if (OnboardStore.available) item(key = "onboard") {
            SegmentedGroup(modifier = settingsGroupPadding()) {
                item {
                    SegmentedArrowItem(
                        title = "重看使用引导",
                        startIcon = Icons.Filled.Refresh,
                        summary = "清掉完成标记，重新走一遍 5 步引导",
                        onClick = actions.onReplayOnboarding,
                    )
                }
            }
        }
    }
}

/**
 * The single place that sets the Material group insets; every SegmentedGroup on this page uses it.
 */
private fun settingsGroupPadding(): Modifier = Modifier.segmentedGroupInsets()

/**
 * Any count of zero or less reads as no cache; otherwise fmtSize supplies the size text. For
 * example, 2,097,152 bytes is shown with 2.0 MB.
 */
private fun cacheSummary(bytes: Long): String =
    if (bytes <= 0L) "暂无缓存" else "当前 ${fmtSize(bytes)}"

/**
 * Sizes from 1,048,576 bytes upward print in MB with one decimal, smaller positive sizes in whole
 * KB, and zero or negative sizes as 0 MB. Locale.US keeps a dot as the decimal separator whatever
 * the device locale. Examples: 1,572,864 gives 1.5 MB; 1,048,575 gives 1024 KB, because 1023.999
 * rounds up; 100 gives 0 KB.
 */
fun fmtSize(bytes: Long): String =
    if (bytes <= 0L) "0 MB"
    else if (bytes >= 1_048_576L) "%.1f MB".format(Locale.US, bytes / 1_048_576.0)
    else "%.0f KB".format(Locale.US, bytes / 1024.0)
