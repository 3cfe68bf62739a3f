package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.ui.component.PanelChoiceRow
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelRowHealth
import com.dalralor.andbna.ui.component.PanelTokens
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

/** 引导里的小字辅助文，用 summary 次级前景色。 */
@Composable
private fun HintText(text: String) {
    Text(
        text = text,
        color = PanelColors.onSurfaceVariantSummary,
        fontSize = PanelTokens.captionSize,
        lineHeight = PanelTokens.captionLineHeight,
    )
}

/**
 * 每页的居中主视觉：大号主题色图标 + 粗体标题 + 可选说明。图标走主题 `primary`。
 */
@Composable
private fun StepHero(icon: ImageVector, title: String, body: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(
            top = PanelTokens.OnboardHeroTop, bottom = PanelTokens.OnboardHeroBottom,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = PanelColors.primary,
            modifier = Modifier.size(PanelTokens.OnboardHeroIcon),
        )
        Text(
            text = title,
            fontSize = PanelTokens.OnboardHeroTitleSize,
            lineHeight = PanelTokens.OnboardHeroTitleLineHeight,
            fontWeight = FontWeight.SemiBold,
            color = PanelColors.onBackground,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = PanelTokens.OnboardHeroGap),
        )
        // A blank body is skipped entirely, so no empty line or top gap is left under the title.
        // PermSuccessStep and RecordingAckPage pass "" to get only the icon and title.
        if (body.isNotBlank()) {
            Text(
                text = body,
                fontSize = PanelTokens.OnboardHeroBodySize,
                lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
                color = PanelColors.onSurfaceVariantSummary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = PanelTokens.OnboardHeroBodyGap),
            )
        }
    }
}

/** 欢迎页：主视觉 + 说明卡 + 重看引导的提示。 */
@Composable
private fun ColumnScope.WelcomeStep() {
    StepHero(
        icon = OnboardIcons.welcome,
        title = "欢迎使用 AndbnA",
        body = "这是一个把 QQ 机器人整套跑在手机里的 App：Python 运行时打包在 APK 内，由本机前台服务托管，不依赖模块，也不收集任何数据。",
    )
    PanelGroupCard {
        // Each note row uses a primary-tinted icon, matching the hero icon colour.
        PanelEntry(
            title = Strings.onboardWelcomeNote1,
            icon = { Icon(OnboardIcons.offline, null, tint = PanelColors.primary) },
        )
        PanelEntry(
            title = Strings.onboardWelcomeNote2,
            icon = { Icon(OnboardIcons.visible, null, tint = PanelColors.primary) },
        )
    }
    Text(
        text = "随时可以在「设置 → 重看使用引导」里重看本引导。",
        fontSize = PanelTokens.OnboardWelcomeSize,
        lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
        color = PanelColors.onSurfaceVariantSummary,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = PanelTokens.ContentGap),
    )
}

/** 保活步：挑三种运行方式之一。核心口径：三种方式运行内核一样，差别只在额外权限。 */
@Composable
private fun ColumnScope.ModeStep(
    current: RunMode,
    notice: String = "",
    onPick: (RunMode) -> Unit,
) {
    StepHero(
        icon = OnboardIcons.keepAlive,
        title = "挑一种保活方式",
        body = "运行内核三种模式完全一样（Python 打包在 APK 里，bot 跑在 App 进程内），差别只在于有没有额外保活权限。",
    )
    // The default "" means no notice; callers pass text only when there is something to warn
    // about.
    if (notice.isNotBlank()) {
        PanelNotice(notice)
    }
    PanelGroupCard {
        // Rows follow the enum's declaration order. Only the last entry has no divider, so the
        // card never ends on a trailing line.
        RunMode.entries.forEachIndexed { index, m ->
            PanelChoiceRow(
                title = m.label,
                subtitle = m.summary,
                selected = current == m,
                divider = index != RunMode.entries.lastIndex,
                onClick = { onPick(m) },
            )
        }
    }
    PanelGroupCard {
        PanelEntry(title = Strings.onboardModeNote1)
        PanelEntry(title = Strings.onboardModeNote2)
    }
}

/** 权限概览：预告要开的省电白名单和自启动两项权限。 */
@Composable
private fun PermStep() {
    StepHero(
        icon = OnboardIcons.permission,
        title = Strings.onboardPermTitle,
        body = Strings.onboardPermIntro,
    )
    PanelGroupCard {
        PanelEntry(title = Strings.onboardPermItemBattery, onClick = {})
        PanelEntry(title = Strings.onboardPermItemAutostart, onClick = {})
    }
}

/** 单项权限完成时的引导卡：主题色对勾 + 一句正向提示。 */
@Composable
private fun PermSuccessStep(title: String) {
    StepHero(icon = OnboardIcons.done, title = title, body = "")
    PanelNotice(text = Strings.permGrantedLead)
}

/**
 * 锁屏保活步：展示省电白名单与通知权限的状态，缺通知权限时给出提示。
 */
@Composable
private fun PermStep(
    batteryExempt: Boolean,
    notifGranted: Boolean,
    onDisable: () -> Unit,
    onOpenPermissions: () -> Unit,
) {
    StepHero(
        icon = OnboardIcons.permission,
        title = Strings.onboardPermTitle,
        body = Strings.onboardPermBody,
    )
    // The notification notice appears only while the permission is missing. It uses the same text
    // as the notification row's summary below.
    if (!notifGranted) {
        PanelNotice(text = Strings.permNotifBody)
    }
    // 已获省电豁免时提供关闭录屏浮窗的入口。
    if (batteryExempt) {
        PanelGroupCard {
            PanelEntry(
                title = Strings.recorderToggleLabel,
                summary = Strings.recorderToggleHint,
                onClick = onDisable,
            )
        }
    }
    PanelGroupCard {
        PanelEntry(
            title = Strings.permBatteryTitle,
            summary = if (batteryExempt) Strings.permBatteryExempted else Strings.onboardPermItemBattery,
            onClick = onOpenPermissions,
        )
        PanelEntry(
            title = Strings.permNotifTitle,
            summary = if (notifGranted) Strings.permNotifGranted else Strings.permNotifBody,
            showArrow = !notifGranted,
            onClick = onOpenPermissions,
        )
    }
}

/**
 * 不锁屏报备页，不申请任何权限。
 */
@Composable
private fun RecordingAckPage() {
    StepHero(
        icon = OnboardIcons.offline,
        title = Strings.recordingAckTitle,
        body = "",
    )
    PanelGroupCard {
        PanelEntry(title = Strings.onboardRecordingProj)
        PanelEntry(title = Strings.recordingKeepAlive)
    }
    PanelNotice(text = recordingDetailText)
}

/**
 * 完成步：展示各功能开关，底部用 weight 留白收尾。
 */
@Composable
private fun ColumnScope.DoneStep(
    npcexecApkReady: Boolean,
    pyRadioPref: String,
    pyRadioRunning: Boolean,
    // aiReplyReady 为 false 时 AI 开关禁用。
    aiReplyPref: Boolean,
    aiReplyReady: Boolean,
    // npcexec 权限是否已开。
    npcexecPermOn: Boolean,
    onTogglePy: (Boolean) -> Unit,
    onToggleNpcexec: (Boolean) -> Unit,
    onToggleAi: (Boolean) -> Unit,
    onFinish: () -> Unit,
) {
    StepHero(
        icon = OnboardIcons.done,
        title = Strings.onboardDoneTitle,
        body = Strings.onboardDoneBody,
    )
    Text(
        text = Strings.onboardFeatureIntro,
        fontSize = PanelTokens.OnboardHeroBodySize,
        lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
        fontWeight = FontWeight.SemiBold,
        color = PanelColors.onBackground,
        modifier = Modifier.fillMaxWidth().padding(top = PanelTokens.OnboardHeroGap),
    )
    PanelGroupCard {
        // Display state is derived from both the stored preference and whether the radio is
        // actually running, so the row can differ from the switch position.
        val pyUi = pyRadioUi(pyRadioPref, pyRadioRunning)
        PanelEntry(
            title = Strings.pyRadioToggleLabel,
            summary = if (pyUi.health == com.dalralor.andbna.ui.component.PanelRowHealth.OFF) Strings.pyRadioToggleHint else pyUi.summary,
            summaryColor = pyUi.summaryColor,
            health = pyUi.health,
            action = { Toggle(pyRadioPref, onTogglePy) },
        )
        val npcexecUi = NpcexecToggle.ui(npcexecApkReady)
        PanelEntry(
            title = Strings.npcexecToggleLabel,
            summary = if (npcexecUi.disabled) Strings.onboardLocalAgentHint else Strings.npcexecToggleHint,
            summaryColor = npcexecUi.summaryColor,
            health = npcexecUi.health(false),
            enabled = !npcexecUi.disabled,
            action = { Toggle(false, onToggleNpcexec) },
        )
        // npcexec 不可用且权限未开时补一句指引。
        if (!npcexecApkReady && !npcexecPermOn) {
            PanelNotice(Strings.onboardPyPermHint)
        }
        // Health follows the saved preference alone. Readiness only changes the summary text, its
        // colour and whether the row is enabled.
        val aiHealth = if (aiReplyPref) PanelRowHealth.OK else PanelRowHealth.OFF
        PanelEntry(
            title = Strings.aiToggleLabel,
            summary = when {
                !aiReplyReady -> Strings.aiToggleDisabledHint
                aiReplyPref -> "已开启"
                else -> Strings.aiToggleHint
            },
            summaryColor = when {
                !aiReplyReady -> PanelColors.statusTextMuted
                aiReplyPref -> PanelColors.statusTextOk
                else -> PanelColors.statusTextMuted
            },
            health = aiHealth,
            enabled = aiReplyReady,
            action = { Toggle(aiReplyPref, onToggleAi) },
        )
    }
    PanelNotice(text = Strings.pyConsentToggleHint)
    PanelGroupCard {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            HostBehaviorToggle()
        }
    }
    // Inside the column this takes all remaining height, so a short final page still fills the
    // screen.
    Spacer(modifier = Modifier.weight(1f))
}
