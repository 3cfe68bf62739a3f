/*
 * Builds one set of layout measurements from the current screen width for Compose screens to read.
 * rememberMetrics sorts the width into a screen form and fills Metrics mostly from shared design
 * tokens. Only page gap, card inner padding and content width limit change with the screen form.
 */
package com.dalralor.andbna.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.design.Radius
import com.dalralor.andbna.ui.design.Size
import com.dalralor.andbna.ui.design.Spacing
import com.dalralor.andbna.ui.design.TextSize

/**
 * 响应式布局指标：compact / wide 两种屏幕形态下的间距、圆角与字号。
 */
data class Metrics(
    val compact: Boolean,
    val wide: Boolean,
    val pageGap: Dp,
    val cardGap: Dp,
    val innerGap: Dp,
    val radiusCard: Dp,
    val titleSize: TextUnit,
    val contentMax: Dp,
    val cardInside: Dp,
    val heroHeight: Dp,
    val heroValueSize: TextUnit,
    val rowIcon: Dp,
    val rowGap: Dp,
    val rowTitleSize: TextUnit,
    val rowValueSize: TextUnit,
    val tagRadius: Dp,
    val tagFontSize: TextUnit,
)

/** 按屏宽给出 [Metrics]：不足 360dp 为 compact，600dp 起为 wide（内容限宽）。 */
@Composable
fun rememberMetrics(): Metrics {
    /**
     * The width is in dp and read through a CompositionLocal, so a configuration change such as
     * rotation recomposes with the new width.
     */
    val width = LocalConfiguration.current.screenWidthDp
    /**
     * Keyed on width, so the same Metrics instance is reused across recompositions until the width
     * changes.
     */
    return remember(width) {
        // Example: 320 is compact and 359 is still compact, while 360 through 599 is neither
        // compact nor wide, so those widths get the default tokens and no width cap.
        val compact = width < 360
        // Compact and wide never both hold, since no width is below 360 and at least 600.
        // Dp.Infinity leaves content unbounded, while 600 or more caps it at 720dp.
        Metrics(
            compact = compact,
            wide = width >= 600,
            pageGap = if (compact) Spacing.Sm else Size.PageHorizontal,
            cardGap = Size.CardGap,
            innerGap = Spacing.Sm,
            radiusCard = Radius.Card,
            titleSize = TextSize.CardTitle,
            contentMax = if (width >= 600) 720.dp else Dp.Infinity,
            cardInside = if (compact) Spacing.Md else Size.CardInside,
            heroHeight = Size.HeroMin,
            heroValueSize = TextSize.Hero,
            rowIcon = Size.RowIcon,
            rowGap = Spacing.Md,
            rowTitleSize = TextSize.RowLabel,
            rowValueSize = TextSize.RowValue,
            tagRadius = PanelTokens.ModePillRadius,
            tagFontSize = PanelTokens.ModePillTextSize,
        )
    }
}
