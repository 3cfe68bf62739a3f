package com.dalralor.andbna.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.ui.component.GroupActionButton
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelListRow
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelTokens
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

@Composable
internal fun ColumnScope.modeStepDetail(mode: RunMode) {
    Text(
        "为什么这样选",
        color = PanelColors.onSurfaceVariantSummary,
        fontSize = PanelTokens.OnboardSummaryLabelSize,
    )
    Text(
        mode.detail,
        modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
        color = PanelColors.onBackground,
        fontSize = PanelTokens.OnboardListTitleSize,
        lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
    )
}

/** 探测状态对应的结论色：通过=主色、失败=错误色、未检测=中性灰。 */
@Composable
private fun stateTint(state: ProbeState): Color = when (state) {
    // This `when` has no else branch, so a new ProbeState value fails to compile here and in
    // stateIcon until both are mapped.
    ProbeState.PASS -> PanelColors.primary
    ProbeState.FAIL -> PanelColors.error
    ProbeState.NOT_TESTED -> PanelColors.onSurfaceVariantSummary
}

/** 探测状态对应的徽标图标。 */
private fun stateIcon(state: ProbeState) = when (state) {
    ProbeState.PASS -> OnboardIcons.pass
    ProbeState.FAIL -> OnboardIcons.fail
    ProbeState.NOT_TESTED -> OnboardIcons.unknown
}

// ============ 权限检测步 ============

@Composable
private fun ColumnScope.ProbeStep(
    mode: RunMode,
    probe: ProbeResult,
    detecting: Boolean,
    notif: NotifState,
    notifAsked: Boolean,
    onRetest: () -> Unit,
    onWhitelist: () -> Unit,
    onRequestPermission: () -> Unit,
    onAskNotif: () -> Unit,
    // 跳转系统通知设置的入口。
    onOpenNotifSettings: () -> Unit,
) {
    StepHero(
        OnboardIcons.probe,
        "权限检测",
        "按第 ② 步选的方式，真的去问系统要一次结论 —— 原始返回值都留着，不是预估。",
    )
    // 结论卡片的展开状态。
    var expanded by remember { mutableStateOf(false) }
    // One tint is shared by the trailing text and the leading icon, so the conclusion colour and
    // the badge always agree.
    val tint = stateTint(probe.state)
    // animateContentSize：展开/收起时卡片尺寸连续变化而非突变。
    PanelGroupCard(modifier = Modifier.animateContentSize(animationSpec = spring(stiffness = 200f))) {
        // The whole row toggles the details, and the chevron mirrors expanded.
        PanelListRow(
            title = "对应权限",
            summary = probe.stateLabel,
            trailing = probe.stateText,
            summaryTint = PanelColors.onSurfaceVariantSummary,
            trailingColor = tint,
            leadingIcon = stateIcon(probe.state),
            leadingIconTint = tint,
            titleSize = PanelTokens.OnboardListTitleSize,
            summarySize = PanelTokens.OnboardSummaryValueSize,
            trailingSize = PanelTokens.OnboardSummaryValueSize,
            rowVerticalPadding = PanelTokens.onboardListRowVerticalPadding,
            modifier = Modifier.clickable { expanded = !expanded },
            suffix = {
                Icon(
                    if (expanded) OnboardIcons.chevronUp else OnboardIcons.chevronDown,
                    contentDescription = null,
                    tint = PanelColors.onSurfaceVariantSummary,
                    modifier = Modifier.size(PanelTokens.onboardChevronSize),
                )
            },
        )
        // Expanded state lives only in this composition, so the card reopens collapsed whenever
        // ProbeStep leaves and re-enters. Each string in probe.details becomes its own line, and
        // an empty list expands to nothing.
        AnimatedVisibility(visible = expanded) {
            // 展开后逐行展示探测详情。
            Column(modifier = Modifier.fillMaxWidth()) {
                probe.details.forEach { Text(it, color = PanelColors.onBackground) }
            }
        }
    }
    // Only ADB mode gets the explicit request button and the command card. The button is disabled
    // while detecting, so a second request cannot start mid-probe.
    if (mode == RunMode.ADB) {
        PanelPillRow(Modifier.padding(top = PanelTokens.ButtonRowTopGap)) {
            GroupActionButton(
                if (detecting) "检测中…" else "请求权限",
                onClick = onRequestPermission,
                enabled = !detecting,
                primary = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // ADB 模式下展示授权指令卡片。
        AdbCommandCard()
    }
    PanelPillRow {
        // Both buttons use weight(1f) to share the row equally. In DIRECT_SHIZUKU the whitelist
        // button is absent, so retest takes the full width.
        GroupActionButton(
            if (detecting) "检测中…" else "重新检测",
            onClick = onRetest,
            enabled = !detecting,
            modifier = Modifier.weight(1f),
        )
        // 加入白名单的入口，DIRECT_SHIZUKU 模式下不展示。
        if (mode != RunMode.DIRECT_SHIZUKU) {
            GroupActionButton("加入白名单", onClick = onWhitelist, modifier = Modifier.weight(1f))
        }
    }
    // 通知权限卡片。
    NotifPermCard(notif, notifAsked, onAskNotif, onOpenNotifSettings)
}
