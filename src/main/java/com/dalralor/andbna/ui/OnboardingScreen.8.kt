package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelSecondaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import top.yukonga.miuix.kmp.basic.Text

@Composable
private fun RowScope.shizukuRequestButton(probing: Boolean, onClick: () -> Unit) {
    // weight(1f) gives this button an equal share of the row width with any other weighted
    // sibling.
    PanelPrimaryButton(
        text = "申请 Shizuku 授权",
        modifier = Modifier.weight(1f),
        enabled = !probing,
        onClick = onClick,
    )
}

@Composable
private fun RowScope.probeActionButtons(
    probing: Boolean,
    onReprobe: () -> Unit,
    mode: RunMode,
    onAddToIdleWhitelist: () -> Unit,
) {
    // Disabled while probing is true, so a new probe can't be requested until the current one
    // ends.
    PanelPrimaryButton(
        text = if (probing) "检测中…" else "重新检测",
        modifier = Modifier.weight(1f),
        enabled = !probing,
        onClick = onReprobe,
    )
    // The battery whitelist button is hidden in NORMAL mode and shown in every other mode.
    if (mode != RunMode.NORMAL) {
        PanelSecondaryButton(
            text = "加入电池白名单",
            modifier = Modifier.weight(1f),
            enabled = !probing,
            onClick = onAddToIdleWhitelist,
        )
    }
}

@Composable
private fun ColumnScope.AdbCommandCard() {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Set on the first copy and never cleared here, so the "已复制" note stays until this card leaves
    // composition.
    val clickable = remember { mutableStateOf(false) }
    // First line starts the Shizuku service, second adds this app to the idle whitelist.
    val command = "adb shell sh /sdcard/Android/data/moe.shizuku.privileged.api/start.sh\n" +
        "adb shell dumpsys deviceidle whitelist +${context.packageName}"
    PanelGroupCard {
        Text(
            text = "用电脑 adb 授权 / 保活",
            color = PanelColors.onBackground,
            fontSize = PanelTokens.InfoTitleSize,
            fontWeight = FontWeight.Medium,
        )
        Box(modifier = Modifier.padding(top = PanelTokens.ContentGap)) {
            PanelNotice(command, monospace = true)
        }
        PanelPillRow(modifier = Modifier.padding(top = PanelTokens.ButtonRowTopGap)) {
            // Copies both lines joined by "\n", so pasting into a shell runs them in order.
            PanelSecondaryButton(
                text = "复制全部",
                onClick = {
                    clipboard.setText(AnnotatedString(command))
                    clickable.value = true
                },
            )
            if (clickable.value) {
                Text(
                    text = "已复制",
                    color = PanelColors.primary,
                    fontSize = PanelTokens.OnboardListNoteSize,
                )
            }
        }
        // Three times the usual gap sets this note apart from the copy row above it.
        Text(
            text = "建议使用 Shizuku 13.7 及以上版本（旧版在 Android 17 上服务会自行退出）",
            modifier = Modifier.padding(top = PanelTokens.InfoValueGap * 3f),
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelTokens.OnboardListNoteSize,
            lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
        )
        Text(
            text = "第一条启动 Shizuku 服务（手机重启后要再来一次）；第二条加电池白名单。",
            modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelTokens.OnboardListNoteSize,
        )
    }
}
