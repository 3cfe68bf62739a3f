package com.dalralor.andbna.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.dalralor.andbna.ui.component.PanelDefaultPillButton
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelTokens
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

// 通知权限卡：状态图标 + 标题 + 状态文案 + 说明；已拒绝时追加按钮行
@Composable
private fun ColumnScope.NotifPermCard(
    state: NotifState,
    asked: Boolean,
    onAsk: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // 顶行图标：granted=OK 绿勾 / 已拒绝=× 警示 / 系统无需=中性问号
    val iconColor = when (state) {
        NotifState.GRANTED -> PanelColors.primary
        NotifState.DENIED -> PanelColors.error
        NotifState.NOT_NEEDED -> PanelColors.onSurfaceVariantSummary
    }
    val icon = when (state) {
        NotifState.GRANTED -> OnboardIcons.pass
        NotifState.DENIED -> OnboardIcons.fail
        NotifState.NOT_NEEDED -> OnboardIcons.unknown
    }
    PanelGroupCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 圆形浅色底 + 状态色图标
            Box(
                modifier = Modifier
                    .size(PanelTokens.OnboardStateIcon)
                    .clip(CircleShape)
                    .background(iconColor.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the state label below carries the same status
                // as text.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(PanelTokens.OnboardStateGlyph),
                    tint = iconColor,
                )
            }
            Column(modifier = Modifier.padding(start = PanelTokens.InfoIconGap)) {
                Text(
                    text = "通知权限",
                    color = PanelColors.onBackground,
                    fontSize = PanelTokens.InfoTitleSize,
                    fontWeight = FontWeight.Medium,
                )
                // The label reuses iconColor, so the status text always matches the icon's color.
                Text(
                    text = state.label,
                    modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
                    color = iconColor,
                    fontSize = PanelTokens.OnboardListNoteSize,
                )
            }
        }
        val detail = when (state) {
            NotifState.GRANTED ->
                "运行时通知栏会显示「bot 运行中」，方便确认服务还在跑。"
            // The DENIED text also depends on asked: after a request it explains that turning
            // notifications off does not affect the bot; before one it only describes the
            // notification.
            NotifState.DENIED ->
                if (asked) "通知只用来显示「bot 运行中」状态，方便你确认服务还在跑；关掉不影响 bot 工作，可在系统设置里随时改。"
                else "运行时会在通知栏挂一条「bot 运行中」，方便你确认服务还在跑。"
            NotifState.NOT_NEEDED ->
                "当前系统不需要单独授权：低于 Android 13，通知默认可用。"
        }
        Text(
            text = detail,
            modifier = Modifier.padding(top = PanelTokens.ContentGap),
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelTokens.OnboardListNoteSize,
            lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
        )
    }
    // The button row sits outside the card, directly in the caller's column, and appears only for
    // DENIED; GRANTED and NOT_NEEDED show no actions.
    if (state == NotifState.DENIED) {
        PanelPillRow(modifier = Modifier.padding(top = PanelTokens.ButtonRowTopGap)) {
            // Once asked is true, the request button is dropped and only the settings shortcut
            // remains, so a denied user is not offered the same prompt twice.
            if (!asked) {
                PanelDefaultPillButton(text = "允许后台通知", minWidth = PanelTokens.pillButtonMinWidth, onClick = onAsk)
            }
            PanelDefaultPillButton(text = "系统设置", minWidth = PanelTokens.pillButtonMinWidth, onClick = onOpenSettings)
        }
    }
}
