package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.ui.design.TextWeight
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 二级页的内容列：左右留页边距，卡片之间隔 [Metrics.cardGap]；宽屏时限宽 [Metrics.contentMax]。 */
@Composable
fun PageColumn(metrics: Metrics, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .widthIn(max = metrics.contentMax)
            .padding(horizontal = metrics.pageGap, vertical = metrics.pageGap),
        verticalArrangement = Arrangement.spacedBy(metrics.cardGap),
        content = content,
    )
}

/**
 * 分区卡片：可选小标题在卡片上方，内容之间隔 [spacing]，卡片内边距 [contentPadding]。
 */
@Composable
fun SectionCard(
    metrics: Metrics,
    title: String? = null,
    spacing: Dp = metrics.innerGap,
    contentPadding: Dp = metrics.cardInside,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        if (title != null) {
            Text(
                title,
                Modifier.padding(start = 12.dp, bottom = metrics.innerGap),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = metrics.rowValueSize,
                fontWeight = TextWeight.CardTitle,
            )
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            cornerRadius = metrics.radiusCard,
            insideMargin = PaddingValues(contentPadding),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(spacing), content = content)
        }
    }
}

/** 偏好行的前导图标（设置页的 Miuix 行等）。 */
@Composable
fun RowIcon(icon: ImageVector, tint: Color = MiuixTheme.colorScheme.onBackground, offsetY: Dp = 0.dp) {
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.padding(end = 6.dp).offset(y = offsetY),
        tint = tint,
    )
}

/** 顶栏的返回图标。 */
@Composable
fun BackGlyph() {
    Icon(
        imageVector = MiuixIcons.Back,
        contentDescription = "返回",
        tint = PanelColors.onBackground
    )
}
