package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelTokens
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

/**
 * One icon beside a label and value; callers pass topGap to space rows inside a card.
 */
@Composable
private fun SummaryRow(vector: ImageVector, tint: Color, label: String, value: String, topGap: Dp) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon gets no content description because the label text beside it carries the
        // meaning for screen readers.
        Icon(vector, contentDescription = null, modifier = Modifier.size(PanelTokens.OnboardDetailGlyph), tint = tint)
        Column(modifier = Modifier.padding(start = PanelTokens.InfoIconGap)) {
            Text(label, fontSize = PanelTokens.OnboardSummaryLabelSize, color = PanelColors.onSurfaceVariantSummary)
            Text(
                value,
                modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
                fontSize = PanelTokens.OnboardSummaryValueSize, color = PanelColors.onBackground,
                lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
            )
        }
    }
}

/**
 * An extension on ColumnScope, so its hero, card and hint stack inside the caller's column.
 */
@Composable
private fun ColumnScope.DoneStep(mode: RunMode, result: ProbeResult, connectivityOk: Boolean) {
    StepHero(OnboardIcons.done, "可以开始了", "")

    PanelGroupCard {
        Text("这次记下的三件事", fontSize = PanelTokens.InfoTitleSize, fontWeight = FontWeight.Medium, color = PanelColors.onBackground)
        SummaryRow(OnboardIcons.pass, PanelColors.primary, "保活方式", "${mode.label}（${mode.summary}）", topGap = PanelTokens.ContentGap)
        // Battery whitelist row: the normal mode needs no extra permission; otherwise the probe state decides.
        val isPass = result.state == ProbeState.PASS
        SummaryRow(
            vector = if (isPass) OnboardIcons.pass else stateIcon(result.state),
            tint = if (isPass) PanelColors.primary else stateTint(result.state),
            label = "电池白名单",
            value = when {
                // NORMAL is checked first, so that mode always reads as needing no permission
                // whatever the probe returned; the icon and tint above still follow the probe
                // state.
                mode == RunMode.NORMAL -> "不需要额外权限"
                isPass -> "已加入，通过检测"
                // Only FAIL shows the probe's own headline; any other non-pass state falls through
                // to "not checked".
                result.state == ProbeState.FAIL -> "${result.headline}（可回上一步处理）"
                else -> "未检测"
            },
            topGap = PanelTokens.ContentGap,
        )
        // This row depends only on the connectivityOk flag, not on the probe result.
        SummaryRow(
            vector = if (connectivityOk) OnboardIcons.pass else OnboardIcons.unknown,
            tint = if (connectivityOk) PanelColors.primary else PanelColors.onSurfaceVariantSummary,
            label = "模型",
            value = if (connectivityOk) "已配置" else "未配置（只回连通测试，可在「设置 → 模型配置」补）",
            topGap = PanelTokens.ContentGap,
        )
    }

    Text(
        "点「开始使用」进主页；想重看这段引导，在「设置 → 重看使用引导」里点一下即可。",
        modifier = Modifier.fillMaxWidth().padding(horizontal = PanelTokens.ContentGap),
        textAlign = TextAlign.Center,
        fontSize = PanelTokens.OnboardWelcomeSize,
        color = PanelColors.onSurfaceVariantSummary,
        lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
    )

}
