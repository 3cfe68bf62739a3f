package com.dalralor.andbna.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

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
