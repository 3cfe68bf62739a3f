/*
 * Compose building blocks for panel screens: cards, info rows, entity rows, single-choice rows,
 * button rows, a multi-select top bar and an animated notice. Each piece reads LocalUiMode while
 * composing and renders either Material 3 or miuix widgets, so a mode change swaps the widgets
 * without the caller doing anything. Click handling goes through modeClickable, which chooses
 * between materialClickable (ripple) and tiltClickable (pressable tilt that shares one interaction
 * source with the click). Colors come from PanelColors and sizes from PanelTokens and
 * PanelMetrics; the functions keep no state of their own beyond what tiltClickable remembers.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalralor.andbna.ui.PanelColors
import com.dalralor.andbna.ui.UiMode
import com.dalralor.andbna.ui.LocalUiMode

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.utils.PressFeedbackType
import top.yukonga.miuix.kmp.utils.TiltFeedback
import top.yukonga.miuix.kmp.utils.pressable

/**
 * 卡片组：按 UI 模式换底座（圆角见 [PanelTokens.CardRadius]）。有 [onClick] 时整卡可点。
 */
@Composable
fun PanelGroupCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Material Card has a separate overload that takes onClick. The null check picks that
    // overload, rather than passing a no-op lambda, so a non-clickable card gets no ripple and no
    // button semantics.
    if (LocalUiMode.current == UiMode.Material) {
        val shape = RoundedCornerShape(PanelTokens.CardRadius)
        // The surfaceContainer fill with zero elevation gives a flat card that stands apart from
        // the page by color alone, with no shadow.
        val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
        val elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        if (onClick != null) {
            Card(
                onClick = onClick,
                modifier = modifier.fillMaxWidth(),
                shape = shape,
                colors = colors,
                elevation = elevation,
            ) { Column(Modifier.padding(PanelTokens.CardInside), content = content) }
        } else {
            // Same shape, colors and padding as the clickable overload, so the two Material
            // variants differ only in their press behavior.
            Card(
                modifier = modifier.fillMaxWidth(),
                shape = shape,
                colors = colors,
                elevation = elevation,
            ) { Column(Modifier.padding(PanelTokens.CardInside), content = content) }
        }
    } else {
        // insideMargin is 0 because the inner Column already applies CardInside; the Material
        // branch pads the same way. The tilt is only enabled when the card is clickable.
        top.yukonga.miuix.kmp.basic.Card(
            modifier = modifier.fillMaxWidth(),
            cornerRadius = PanelTokens.CardRadius,
            insideMargin = PaddingValues(0.dp),
            pressFeedbackType = if (onClick != null) PressFeedbackType.Tilt else PressFeedbackType.None,
            onClick = onClick,
        ) { Column(Modifier.padding(PanelTokens.CardInside), content = content) }
    }
}

/** 卡片内“标签 / 值”信息行：加粗标签 + 淡色详情。 */
@Composable
fun PanelInfoRow(
    icon: ImageVector,
    title: String,
    value: String,
    last: Boolean = false,
    divider: Boolean = true,
    valueColor: Color = Color.Unspecified,
    /** 非空则整行可点。 */
    onClick: (() -> Unit)? = null,
) {
    val cs = PanelColors
    // The clickable modifier is added only when onClick is non-null. A row without a handler gets
    // no ripple and no click semantics.
    val rowModifier = Modifier.fillMaxWidth().then(
        if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    )
    Row(modifier = rowModifier.padding(bottom = 0.dp), verticalAlignment = Alignment.CenterVertically) {
        // The title also serves as the icon's contentDescription, and the icon uses the same
        // onSurface tint as the title text.
        Icon(
            imageVector = icon,
            contentDescription = title,
            modifier = Modifier.padding(end = PanelTokens.InfoIconGap).size(PanelTokens.InfoIconSize),
            tint = cs.onSurface,
        )
        // With weight(1f, fill = false) the text column is capped at the remaining width but may
        // be narrower. A long title is ellipsized at that cap instead of pushing past the row.
        Column(modifier = Modifier.weight(1f, fill = false)) {
            Text(
                text = title,
                fontSize = PanelTokens.InfoTitleSize,
                fontWeight = FontWeight.Medium,
                color = cs.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Color.Unspecified is the signal to use the default summary color; any other
            // valueColor overrides it. The value may wrap to two lines, where the title is limited
            // to one.
            Text(
                text = value,
                fontSize = PanelTokens.InfoValueSize,
                color = if (valueColor == Color.Unspecified) cs.onSurfaceVariantSummary else valueColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
            )
        }
    }
    // The gap is split above and below the divider; an InfoRowGap of 12.dp gives 6.dp on each
    // side. The last row draws no divider.
    if (divider && !last) {
        // The divider appears only when divider is true and last is false, so last = true
        // suppresses it even with the default divider = true.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = PanelTokens.InfoRowGap / 2f),
            thickness = PanelTokens.Divider,
            color = cs.dividerLine,
        )
    }
}

/**
 * 列表实体项：图标块 + 标题 + 副标题 + 可选尾随。
 * 可点/可长按 -> 按当前 UI 模式做点击反馈。
 * 尾随由调用方传 [trailing]。
 */
@Composable
fun PanelEntityRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    divider: Boolean = true,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    feedback: Boolean = true,
) {
    val cs = PanelColors
    // Order matters here. modeClickable runs before the vertical padding, so the press area and
    // ripple cover the 8.dp padding as well. heightIn keeps the row at least EntityRowMinHeight
    // even when there is no subtitle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = PanelTokens.EntityRowMinHeight)
            .modeClickable(onClick, enabled, onLongClick, feedback)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 可选左侧前导。
        leading?.invoke()
        // Padding comes before size, so the ContentGap lies outside the icon tile. clip comes
        // before background, so the secondaryContainer fill takes the rounded shape.
        Box(
            modifier = Modifier
                .padding(end = PanelTokens.ContentGap)
                .size(PanelTokens.EntityIconSize)
                .clip(RoundedCornerShape(PanelTokens.EntityIconRadius))
                .background(cs.secondaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // The icon dims to 0.40 alpha when disabled, against 0.90 when enabled. The enabled
            // flag otherwise only reaches modeClickable, which keeps the row in place but ignores
            // presses.
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(PanelMetrics.RowIconSize),
                tint = cs.onSurface.copy(alpha = if (enabled) 0.90f else 0.40f),
            )
        }
        // weight(1f) with fill left at its default makes the text column take all remaining width,
        // which pushes the trailing content to the row's end edge.
        Column(modifier = Modifier.weight(1f)) {
            // FontWeight(550) sits between Medium (500) and SemiBold (600). A disabled title is
            // drawn at half alpha.
            Text(
                text = title,
                fontSize = PanelTokens.EntityTitleSize,
                fontWeight = FontWeight(550),
                color = if (enabled) cs.onSurface else cs.onSurface.copy(alpha = 0.50f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // isNullOrBlank drops null, empty and whitespace-only subtitles. With subtitle = "  "
            // only the title is drawn, and the row falls back toward its minimum height.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    fontSize = PanelTokens.EntitySubtitleSize,
                    color = cs.onSurfaceVariantSummary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // trailing is invoked with this Row as its receiver, so callers can use RowScope modifiers
        // such as weight or align.
        trailing?.invoke(this)
    }
    // Unlike PanelInfoRow, this divider has no vertical padding and sits directly under the row.
    if (divider) {
        HorizontalDivider(
            thickness = PanelTokens.Divider,
            color = cs.dividerLine,
        )
    }
}

/** 多选模式勾选圆点：按 UI 模式用 Material 或 miuix 勾选框，仅作展示、不响应点击。 */
@Composable
fun PanelCheckCircle(checked: Boolean, modifier: Modifier = Modifier) {
    if (LocalUiMode.current == UiMode.Material) {
        // Passing onCheckedChange = null makes the Material Checkbox display-only. Taps fall
        // through to whatever clickable parent wraps it.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = modifier,
        )
    } else {
        // The miuix Checkbox takes a ToggleableState. Only On and Off are produced here, never
        // Indeterminate, and onClick = null keeps it display-only.
        top.yukonga.miuix.kmp.basic.Checkbox(
            state = if (checked) ToggleableState.On else ToggleableState.Off,
            onClick = null,
            modifier = modifier,
        )
    }
}

/**
 * 单选项行：单选圆点 + 标题 + 可选副标题。选中行带 secondaryContainer 圆角填充，整行可点；
 * [divider] 为 true 时底部加分隔线。
 */
@Composable
fun PanelChoiceRow(
    title: String,
    subtitle: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    divider: Boolean = true,
    onClick: () -> Unit,
) {
    val cs = PanelColors
    // includeFontPadding = false drops the extra font padding the platform adds above and below
    // the glyphs, so the text aligns more tightly beside the radio dot.
    val platformStyle = PlatformTextStyle(includeFontPadding = false)
    val background = if (selected) cs.secondaryContainer else Color.Transparent
    val selectShape = RoundedCornerShape(PanelTokens.ContentGap)
    // Modifier order: clip first, so both the selected fill and the press indication stay inside
    // the rounded shape; padding last, so the 12.dp inset is part of the press area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(selectShape)
            .background(background)
            .modeClickable(if (enabled) onClick else null, enabled)
            .padding(horizontal = 12.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both states use RadioDotSize, so switching selection does not shift the text.
            if (selected) {
                // A selected row shows a solid primary-colored circle.
                Box(
                    modifier = Modifier
                        .size(PanelTokens.RadioDotSize)
                        .clip(CircleShape)
                        .background(cs.primary)
                )
            } else {
                // An unselected row shows an outline ring drawn with RadioDotStroke in the outline
                // color.
                Box(
                    modifier = Modifier
                        .size(PanelTokens.RadioDotSize)
                        .border(PanelTokens.RadioDotStroke, cs.outline, CircleShape)
                )
            }
            // Same Column as the imported one, written with its full name. fill = false lets short
            // titles stay narrow while long ones are capped and ellipsized.
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .padding(start = PanelTokens.ContentGap)
                    .weight(1f, fill = false)
            ) {
                // A disabled title switches to disabledOnSecondaryVariant. The subtitle color does
                // not change with enabled.
                Text(
                    text = title,
                    fontSize = PanelTokens.InfoTitleSize,
                    fontWeight = FontWeight.Medium,
                    color = if (enabled) cs.onSurface else cs.disabledOnSecondaryVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(platformStyle = platformStyle),
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        fontSize = PanelTokens.InfoValueSize,
                        color = cs.onSurfaceVariantSummary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
                        style = TextStyle(platformStyle = platformStyle),
                    )
                }
            }
        }
    }
    // The divider is drawn outside the rounded Box, so the selection fill never covers it.
    if (divider) {
        HorizontalDivider(
            thickness = PanelTokens.Divider,
            color = cs.dividerLine,
        )
    }
}

/**
 * Pill 按钮行：按钮间距 [PanelTokens.ButtonGap]、垂直居中。
 * [insideStart] 做整行左缩进；[fillWidth] 为 true 时撑满宽度，否则缩到内容宽。
 */
@Composable
fun PanelPillRow(
    modifier: Modifier = Modifier,
    insideStart: Dp = 0.dp,
    fillWidth: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The caller's modifier is applied first, then the optional fillMaxWidth, then the start
    // padding. The indent is therefore taken inside the row's width.
    val baseModifier = if (fillWidth) Modifier.fillMaxWidth() else Modifier
    // spacedBy puts ButtonGap only between children, never at the edges; three buttons get two
    // gaps.
    Row(
        modifier = modifier
            .then(baseModifier)
            .padding(start = insideStart),
        horizontalArrangement = Arrangement.spacedBy(PanelTokens.ButtonGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/**
 * Shared click entry point for the components above. When there is neither a click nor a
 * long-click handler it returns the receiver unchanged, adding no semantics. Otherwise it
 * dispatches on LocalUiMode to the Material ripple or the miuix tilt implementation.
 */
@Composable
fun Modifier.modeClickable(
    onClick: (() -> Unit)?,
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    feedback: Boolean = true,
): Modifier {
    if (onClick == null && onLongClick == null) return this
    return if (LocalUiMode.current == UiMode.Material) {
        // Material：默认水波纹反馈；[feedback] 在此忽略。
        materialClickable(onClick, enabled, onLongClick)
    } else {
        tiltClickable(onClick, enabled, onLongClick, feedback)
    }
}

/** Material 点击：无长按时用 clickable，有长按时用 combinedClickable。 */
@Composable
private fun Modifier.materialClickable(
    onClick: (() -> Unit)?,
    enabled: Boolean,
    onLongClick: (() -> Unit)?,
): Modifier = if (onLongClick == null) {
    // The wrapper lambda lets onClick be null. When only a long-press handler is given, a tap is
    // still consumed but does nothing.
    clickable(enabled = enabled, onClick = { onClick?.invoke() })
} else {
    // combinedClickable is used only when a long-press handler exists. Rows without one keep the
    // plain clickable.
    combinedClickable(
        enabled = enabled,
        onLongClick = onLongClick,
        onClick = { onClick?.invoke() },
    )
}

/**
 * miuix 模式点击：[feedback] 为 true 时叠加 [pressable] 倾斜形变；点击本身不带 indication。
 */
@Composable
fun Modifier.tiltClickable(
    onClick: (() -> Unit)?,
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    feedback: Boolean = true,
): Modifier {
    if (onClick == null && onLongClick == null) return this
    // The same interaction source goes to both pressable and combinedClickable. The press events
    // produced by the click modifier are what drive the tilt animation.
    val source = remember { MutableInteractionSource() }
    // TiltFeedback is remembered so its animation state persists across recompositions of the same
    // row.
    val tilt = remember { TiltFeedback() }
    // When feedback is false, the row gets no visual press response at all, because the click
    // below is also given indication = null.
    val base = if (feedback) Modifier.pressable(interactionSource = source, feedback = tilt, enabled = enabled) else Modifier
    // The pressable tilt is chained before combinedClickable. Presses on the row drive the tilt
    // through the shared source.
    return this.then(base).combinedClickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onClick = { onClick?.invoke() },
        onLongClick = onLongClick,
    )
}

/**
 * 多选模式顶栏：左“取消”、居中“已选 N 项”、右“全选”与删除按钮；已选为 0 时删除不生效。
 */
@Composable
fun PanelSelectBar(
    count: Int,
    onSelectAll: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
) {
    // The UI mode is read once here and later only chooses which IconButton renders the delete
    // action.
    val ui = LocalUiMode.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = PanelTokens.PageHorizontal, vertical = PanelTokens.PageTop),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左：取消按钮（PanelTertiaryButton）。
        PanelTertiaryButton(
            text = "取消",
            onClick = onCancel,
        )
        // 中：“已选 N 项”，居中占剩余宽度。
        Text(
            text = "已选 $count 项",
            modifier = Modifier.weight(1f),
            color = PanelColors.onSurface,
            fontSize = PanelTokens.EntityTitleSize,
            fontWeight = FontWeight(550),
            maxLines = 1,
            textAlign = TextAlign.Center,
        )
        // 右：全选（PanelTertiaryButton）+ 删除图标按钮（按 UI 模式用对应的原生按钮）。
        PanelTertiaryButton(
            text = "全选",
            onClick = onSelectAll,
        )
        // The delete button stays enabled in both modes. The count > 0 guard inside onClick makes
        // a tap do nothing when count is 0 or negative, with no disabled look.
        if (ui == UiMode.Material) IconButton(
            onClick = { if (count > 0) onDelete() },
        ) { Icon(Icons.Outlined.Delete, contentDescription = "删除") }
        else top.yukonga.miuix.kmp.basic.IconButton(
            onClick = { if (count > 0) onDelete() },
        ) { Icon(Icons.Outlined.Delete, contentDescription = "删除") }
    }
}

/**
 * 动态提示面板：`AnimatedVisibility` 的可复用入口，调用方只需传 `visible`；
 * 入场 `fadeIn + expandVertically()`，退场 `fadeOut + shrinkVertically()`。
 */
@Composable
fun PanelAnimatedNotice(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    // AnimatedVisibility keeps content composed until the exit animation ends and then removes it.
    // expandVertically grows the height from zero, so content below slides down instead of
    // jumping.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) { content() }
}
