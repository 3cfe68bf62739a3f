/*
 * Building blocks for panel screens: section and stat cards, tinted pills, notice boxes, list rows
 * and a text field. All colours come from PanelColors and all sizes from PanelTokens and
 * PanelMetrics, so these functions only arrange them. PanelEllipsisField is the one piece with its
 * own state. It tracks focus and a reveal flag, and depending on focus, masking and line mode it
 * shows either the BasicTextField's own text or an ellipsized Text laid over it.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.ui.PanelColors
import com.dalralor.andbna.ui.design.Spacing
import com.dalralor.andbna.ui.design.TextWeight
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

/** 列表行的健康状态：正常或关闭。 */
enum class PanelRowHealth { OK, OFF }

/** 带标题与说明的卡片组，内容接在说明下方。 */
@Composable
fun PanelSectionCard(title: String, summary: String, content: @Composable ColumnScope.() -> Unit) {
    // Title, summary and then the caller's content are placed inside PanelGroupCard in that order.
    // The summary's bottom padding is what separates it from the content.
    PanelGroupCard {
        Text(title, color = PanelColors.onSurface, fontSize = PanelMetrics.CardTitleSize, fontWeight = TextWeight.CardTitle)
        Text(
            summary,
            modifier = Modifier.padding(top = PanelTokens.InfoValueGap, bottom = PanelTokens.ContentGap),
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelMetrics.ValueSize,
        )
        content()
    }
}

/** 统计卡：大号数字在上、标签在下，固定高 [PanelTokens.StatCardHeight]。 */
@Composable
fun PanelStatCard(value: String, label: String, modifier: Modifier = Modifier) {
    // clip comes before background, so the surface follows the rounded corners. The final offset
    // shifts the drawn content up by StatInkRise without changing the measured size. The card
    // therefore keeps its fixed height while its text sits slightly above centre.
    Column(
        modifier
            .height(PanelTokens.StatCardHeight)
            .clip(RoundedCornerShape(PanelTokens.CardRadius))
            .background(PanelColors.surfaceContainer)
            .padding(horizontal = PanelTokens.StatPaddingHorizontal)
            .offset(y = -PanelTokens.StatInkRise),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
    ) {
        // Both texts are one line with explicit line heights, which keeps the number-and-label
        // stack predictable inside the fixed card height.
        Text(
            value,
            color = PanelColors.onSurface,
            fontSize = PanelTokens.StatNumberSize,
            lineHeight = PanelTokens.StatNumberLineHeight,
            fontWeight = TextWeight.StatNumber,
            maxLines = 1,
        )
        Text(
            label,
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelTokens.StatLabelSize,
            lineHeight = PanelTokens.StatLabelLineHeight,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 模式胶囊：[highlight] 的淡色底配同色文字。 */
@Composable
fun PanelModePill(text: String, highlight: Color) {
    // The background is the highlight colour at ModePillTintAlpha and the text is the same colour
    // at full strength, so one colour argument styles the whole pill.
    Box(
        Modifier
            .height(PanelTokens.ModePillHeight)
            .clip(RoundedCornerShape(PanelTokens.ModePillRadius))
            .background(highlight.copy(alpha = PanelTokens.ModePillTintAlpha))
            .padding(horizontal = PanelTokens.ModePillPaddingH, vertical = PanelTokens.ModePillPaddingV),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = highlight, fontSize = PanelTokens.ModePillTextSize, fontWeight = TextWeight.Button, maxLines = 1)
    }
}

/**
 * 提示块：圆角浅底的一段文字；[isError] 换成错误色系，[fullWidth] 撑满宽度，[monospace] 用等宽字体（命令等）。
 */
@Composable
fun PanelNotice(text: String, isError: Boolean = false, fullWidth: Boolean = false, monospace: Boolean = false) {
    // Without fullWidth the box wraps its text. ContentGap doubles as the corner radius, matching
    // PanelEllipsisField's input box. The error flag switches the background and text colours
    // together, keeping them paired for contrast.
    Text(
        text,
        (if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .clip(RoundedCornerShape(PanelTokens.ContentGap))
            .background(if (isError) PanelColors.errorContainer else PanelColors.secondaryContainer)
            .padding(PanelMetrics.NoticeInside),
        color = if (isError) PanelColors.onErrorContainer else PanelColors.onSurface,
        fontSize = PanelMetrics.ValueSize,
        fontFamily = if (monospace) FontFamily.Monospace else null,
    )
}

/**
 * 列表行：可选前导图标、标题与说明，尾部一段文字与 [suffix]。
 */
@Composable
fun PanelListRow(
    title: String,
    summary: String? = null,
    trailing: String? = null,
    summaryTint: Color = PanelColors.onSurfaceVariantSummary,
    trailingColor: Color = PanelColors.onSurfaceVariantSummary,
    leadingIcon: ImageVector? = null,
    leadingIconTint: Color = PanelColors.onSurface,
    titleSize: TextUnit = PanelTokens.InfoTitleSize,
    summarySize: TextUnit = PanelTokens.InfoValueSize,
    trailingSize: TextUnit = PanelTokens.InfoValueSize,
    rowVerticalPadding: Dp = Spacing.Md,
    modifier: Modifier = Modifier,
    suffix: (@Composable () -> Unit)? = null,
) {
    // Children run from start to end: the optional icon, the title column, the trailing text, then
    // the suffix.
    Row(
        modifier.fillMaxWidth().padding(vertical = rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no contentDescription; the title is the row's readable label.
        if (leadingIcon != null) {
            Icon(
                leadingIcon,
                contentDescription = null,
                modifier = Modifier.padding(end = PanelTokens.InfoIconGap).size(PanelTokens.InfoIconSize),
                tint = leadingIconTint,
            )
        }
        // weight(1f) makes the title column take all remaining width, pushing the trailing text
        // and suffix to the end edge. A long title is cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(title, color = PanelColors.onSurface, fontSize = titleSize, fontWeight = TextWeight.CardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // isNullOrBlank drops null, empty and whitespace-only summaries, so an empty summary
            // leaves no gap under the title.
            if (!summary.isNullOrBlank()) {
                Text(summary, Modifier.padding(top = PanelTokens.InfoValueGap), color = summaryTint, fontSize = summarySize)
            }
        }
        // Uses the same blank rule as the summary. The trailing text is one line and has no
        // weight, so it takes its natural width first and the title column gets what is left.
        if (!trailing.isNullOrBlank()) {
            Text(trailing, Modifier.padding(start = PanelTokens.ButtonGap), color = trailingColor, fontSize = trailingSize, maxLines = 1)
        }
        // Composed last, so the suffix sits after the trailing text at the row's end.
        suffix?.invoke()
    }
}

/**
 * 输入框：圆角浅底，空时显示 [hint]。单行且未聚焦时，长内容以省略号收尾；[password] 遮住内容并配显示/隐藏按钮。
 * [label] 显示在框上方，[contentDescription] 供读屏。
 */
@Composable
fun PanelEllipsisField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String = "",
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    password: Boolean = false,
    contentDescription: String? = null,
    label: String? = null,
) {
    // Updated from the field's onFocusChanged. It decides whether the ellipsis overlay can be
    // used.
    var focused by remember { mutableStateOf(false) }
    // Local to this composable, so a revealed secret goes back to masked if the field leaves
    // composition. Only the SecretEyeButton toggle changes it.
    var revealed by remember { mutableStateOf(false) }
    // A masked field never uses the overlay, because the overlay would draw the plain text; its
    // dots come from PasswordVisualTransformation instead. Example: single line, unfocused, not a
    // password, value "abc" gives ellipsize true. Once the field is focused it becomes false, and
    // the field draws its own text.
    val masked = password && !revealed
    // Unfocused single-line text is drawn by an ellipsized Text laid over the field.
    val ellipsize = singleLine && !focused && !masked && value.isNotEmpty()
    val textColor = PanelColors.onSurface
    Column(modifier.fillMaxWidth()) {
        // With a null label no Text is composed, so the input box starts at the top of the column.
        if (label != null) {
            Text(label, Modifier.padding(start = 4.dp, bottom = 4.dp), color = PanelColors.onSurfaceVariantSummary, fontSize = PanelMetrics.HintSize)
        }
        // The 48dp minimum keeps the box the same size whether it shows the hint, the overlay or
        // the field's own text.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(PanelTokens.ContentGap))
                .background(PanelColors.surfaceContainerHigh)
                .padding(horizontal = 14.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Box stacks the field and the overlay Text at the same start position, so the
            // overlay sits where the field's text would be drawn.
            Box(Modifier.weight(1f).padding(vertical = 8.dp), contentAlignment = Alignment.CenterStart) {
                // The field stays composed in every state, so it keeps focus, the cursor and input
                // handling. In ellipsize mode only its text colour is made transparent.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focused = it.isFocused }
                        .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
                    textStyle = TextStyle(color = if (ellipsize) Color.Transparent else textColor, fontSize = PanelMetrics.ValueSize),
                    singleLine = singleLine,
                    visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
                    cursorBrush = SolidColor(PanelColors.primary),
                )
                // The hint shows whenever the value is empty, including while the field is
                // focused, and disappears with the first typed character.
                if (value.isEmpty()) {
                    Text(hint, color = PanelColors.onSurfaceVariantSummary, fontSize = PanelMetrics.ValueSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
                } else if (ellipsize) {
                    // Drawn after the field, so it lies on top of the transparent field text.
                    // maxLines 1 with Ellipsis is what cuts off long values.
                    Text(value, color = textColor, fontSize = PanelMetrics.ValueSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The reveal button is added only in password mode. Toggling it flips masked, so an
            // unfocused revealed value can also use the ellipsis overlay.
            if (password) {
                Spacer(Modifier.size(4.dp))
                SecretEyeButton(revealed = revealed, onToggle = { revealed = !revealed })
            }
        }
    }
}
