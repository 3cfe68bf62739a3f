/*
 * Draws full-width panel cards that share padding and row spacing from PanelTokens and colors from
 * the Miuix theme. ReadingCard stacks a title, an optional error line, one label/value row per
 * pair and an optional full-width button. PlaceholderCard shows only a title and a dimmed body.
 * Neither holds state, so every change arrives through parameters and is redrawn on recomposition.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

// ReadingCard 是 panel 的共用卡片模板：
// 标题 + 错误状态 + rows + 可选操作按钮。
//   - errorMessage 非空白时以 "[errorKind] errorMessage" 红色显示在标题下方
//   - 只有 actionLabel 和 onAction 都给出时才显示按钮
@Composable
fun ReadingCard(
    title: String,
    rows: List<Pair<String, String>>,
    errorKind: String = "",
    errorMessage: String = "",
    actionLabel: String? = null,
    actionEnabled: Boolean = true,
    onAction: (() -> Unit)? = null,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // spacedBy puts the same RowSpacing gap between every child, so the error line and the
        // button sit as far apart as the rows do.
        Column(
            modifier = Modifier.padding(PanelTokens.CardInside),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.RowSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = MiuixTheme.colorScheme.onBackground,
                style = MiuixTheme.textStyles.headline1,
            )
            // A message that is only whitespace is hidden. errorKind is never checked, so an empty
            // kind with message "timeout" still shows "[] timeout".
            if (errorMessage.isNotBlank()) {
                Text(
                    text = "[$errorKind] $errorMessage",
                    color = PanelTokens.ErrorColor,
                    style = MiuixTheme.textStyles.footnote2,
                )
            }
            // Rows follow list order, and duplicate labels are each drawn. SpaceBetween pushes the
            // label left and the value right, and an empty list draws no rows.
            rows.forEach { (k, v) ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label uses 70% alpha of onBackground so it reads lighter than the value
                    // beside it.
                    Text(
                        text = k,
                        color = MiuixTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                        style = MiuixTheme.textStyles.body2,
                    )
                    Text(
                        text = v,
                        color = MiuixTheme.colorScheme.onBackground,
                        style = MiuixTheme.textStyles.body2,
                    )
                }
            }
            // actionEnabled only turns an existing button on or off; it cannot make the button
            // appear by itself.
            if (actionLabel != null && onAction != null) {
                TextButton(
                    text = actionLabel,
                    onClick = onAction,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = actionEnabled,
                )
            }
        }
    }
}

/**
 * 占位 Card：标题 + 一段说明文字，用于还没有数据的 panel。
 */
@Composable
fun PlaceholderCard(
    title: String,
    body: String,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(PanelTokens.CardInside),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.RowSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title uses the subtitle style here rather than the headline1 style ReadingCard
            // uses.
            Text(
                text = title,
                color = MiuixTheme.colorScheme.onBackground,
                style = MiuixTheme.textStyles.subtitle,
            )
            // The body uses the same 70% alpha as ReadingCard's row labels.
            Text(
                text = body,
                color = MiuixTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                style = MiuixTheme.textStyles.footnote2,
            )
        }
    }
}
