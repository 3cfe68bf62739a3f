/*
 * Pill-shaped buttons for the panel UI. Each public variant only picks a container colour, a
 * content colour and flags, then calls the private PanelPill, so height, corner radius, padding
 * and the disabled look are defined in one place. A disabled button is drawn by halving alpha
 * rather than by swapping colours, and its clicks go through modeClickable with the enabled flag.
 * PanelChip is the one exception: a smaller text-only chip built directly on Text.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.ui.PanelColors
import com.dalralor.andbna.ui.design.TextWeight
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

/**
 * 胶囊按钮的底座：高 [PanelTokens.ButtonHeight]、全圆角，文字居中；停用时整体半透明且不响应点击。
 */
@Composable
private fun PanelPill(
    text: String,
    container: Color,
    content: Color,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    minWidth: Dp = Dp.Unspecified,
) {
    // Icon and text share this colour. Its alpha is the content alpha times
    // PanelTokens.ButtonContentAlpha, halved when the button is disabled. For a fully opaque
    // content colour, a disabled button shows 0.5 × ButtonContentAlpha.
    val tint = content.copy(alpha = content.alpha * PanelTokens.ButtonContentAlpha * (if (enabled) 1f else 0.5f))
    // The order matters. Clipping before background and click handling keeps both inside the pill,
    // and padding after modeClickable keeps the padded area clickable. A disabled container is
    // drawn at half its alpha, so a transparent container stays transparent.
    Row(
        modifier
            .widthIn(min = minWidth)
            .height(PanelTokens.ButtonHeight)
            .clip(RoundedCornerShape(PanelTokens.ButtonCornerRadius))
            .background(if (enabled) container else container.copy(alpha = container.alpha * 0.5f))
            .modeClickable(onClick, enabled)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(PanelTokens.ButtonIconGap, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no screen-reader label; the text beside it carries the meaning. spacedBy
        // with CenterHorizontally keeps the icon and text together as one centred group.
        if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(PanelTokens.ButtonIconSize), tint = tint)
        // A label that does not fit is cut to one line with an ellipsis.
        Text(
            text,
            color = tint,
            fontSize = PanelTokens.ButtonTextSize,
            fontWeight = TextWeight.Button,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 主按钮：主题主色底。 */
@Composable
fun PanelPrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    PanelPill(text, PanelColors.primary, PanelColors.onPrimary, modifier, enabled, onClick)

/** 次按钮：浅色底；[destructive] 时文字用错误色。 */
@Composable
fun PanelSecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
    onClick: () -> Unit,
) = PanelPill(
    text, PanelColors.secondaryContainer, if (destructive) PanelColors.error else PanelColors.onSurface,
    modifier, enabled, onClick,
)

/** 第三级按钮：无底色，主色文字。 */
@Composable
fun PanelTertiaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    PanelPill(text, Color.Transparent, PanelColors.primary, modifier, enabled, onClick)

/** 危险操作的实心按钮：错误色底。 */
@Composable
fun PanelDangerSolidButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    PanelPill(text, PanelColors.error, PanelColors.onError, modifier, true, onClick)

/** 带图标的次按钮；[danger] 时底与文字都换成错误色系。 */
@Composable
fun PanelIconPillButton(
    text: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    onClick: () -> Unit,
) = PanelPill(
    text,
    if (danger) PanelColors.errorContainer else PanelColors.secondaryContainer,
    if (danger) PanelColors.onErrorContainer else PanelColors.onSurface,
    modifier, true, onClick, icon,
)

/** 至少 [minWidth] 宽的次按钮。 */
@Composable
fun PanelDefaultPillButton(text: String, minWidth: Dp, modifier: Modifier = Modifier, onClick: () -> Unit) =
    PanelPill(text, PanelColors.secondaryContainer, PanelColors.onSurface, modifier, true, onClick, minWidth = minWidth)

/** 卡片组里的操作按钮：[primary] 为主按钮，否则为次按钮。 */
@Composable
fun GroupActionButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
) = if (primary) PanelPrimaryButton(text, modifier, enabled, onClick) else PanelSecondaryButton(text, modifier, enabled, onClick = onClick)

/** 小号胶囊：浅色底、主色文字，用于“确定”“展开详情”这类轻操作。 */
@Composable
fun PanelChip(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Sized by its text, with a height of at least 28dp. clip comes before background and click
    // handling, so both follow the rounded shape. modeClickable gets no enabled flag here. With
    // maxLines 1 and no overflow setting, long text is clipped rather than ellipsized.
    Text(
        text,
        modifier
            .heightIn(min = 28.dp)
            .clip(RoundedCornerShape(PanelTokens.ButtonCornerRadius))
            .background(PanelColors.secondaryContainer)
            .modeClickable(onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = PanelColors.primary,
        fontSize = 13.sp,
        fontWeight = TextWeight.Button,
        maxLines = 1,
    )
}
