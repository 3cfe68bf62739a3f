/*
 * Gathers fixed UI layout values in one object: spacing and sizes as Dp, text sizes and line
 * heights as TextUnit, paddings as PaddingValues, one Color, alpha fractions and one animation
 * duration. Every member is read-only and holds no state, so the values can be read anywhere and
 * in any order. Only the Float alphas and the Int duration are const, because Kotlin allows const
 * only for primitives and String, which excludes Dp and TextUnit. Banner comments split the values
 * into groups: page, card, rows, buttons, hero card, info and entity rows, pills, stat cards and
 * onboarding.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 设计令牌：间距、尺寸、字号与透明度集中定义于此。
 *
 * 主界面卡片、英雄卡与引导页各自一组。
 */
object PanelTokens {

    // ── 全局 / 页面 ──────────────────────────────────────
    /** 页面左右留白。 */
    val PageHorizontal: androidx.compose.ui.unit.Dp = 12.dp
    /** Card 之间纵向间距。 */
    val CardSpacing: androidx.compose.ui.unit.Dp = 12.dp
    /** 页面顶距。 */
    val PageTop: androidx.compose.ui.unit.Dp = 12.dp

    // ── Card ────────────────────────────────────────────
    /** Card 内边距。 */
    val CardInside: PaddingValues = PaddingValues(all = 16.dp)
    /** 行间距。 */
    val RowSpacing: androidx.compose.ui.unit.Dp = 6.dp
    /** 内容间距。 */
    val ContentGap: androidx.compose.ui.unit.Dp = 12.dp
    /** 错误色（红）。 */
    val ErrorColor: Color = Color(0xFFF72727)
    /**
     * Matches the 16.dp all-round CardInside padding.
     */
    val CardRadius: androidx.compose.ui.unit.Dp = 16.dp

    // ── 信息行 ──────────────────────────────────────────
    /** 行最小高度。 */
    val RowMinHeight: androidx.compose.ui.unit.Dp = 56.dp
    /** 分隔线厚度。 */
    val Divider: androidx.compose.ui.unit.Dp = 0.5.dp
    /** 偏好项内边距。 */
    val PrefInside: PaddingValues = PaddingValues(all = 0.dp)
    /** 底部额外留白。 */
    val BottomBarSafetyGap: androidx.compose.ui.unit.Dp = 12.dp

    // ── 按钮行 ──────────────────────────────────────────
    val ButtonHeight: androidx.compose.ui.unit.Dp = 35.dp
    /**
     * At 40.dp this is more than half of ButtonHeight (35.dp / 2 = 17.5.dp).
     */
    val ButtonCornerRadius: androidx.compose.ui.unit.Dp = 40.dp
    /**
     * Given in sp, so it follows the user's font scale while the 35.dp ButtonHeight stays fixed.
     */
    val ButtonTextSize: TextUnit = 15.sp
    /** 按钮间排列间距。 */
    val ButtonGap: androidx.compose.ui.unit.Dp = 8.dp
    /** 按钮行上方间距。 */
    val ButtonRowTopGap: androidx.compose.ui.unit.Dp = 12.dp
    /** 按钮内容透明度。 */
    const val ButtonContentAlpha: Float = 0.9f
    /** 按钮图标尺寸。 */
    val ButtonIconSize: androidx.compose.ui.unit.Dp = 20.dp
    /**
     * Half of ButtonGap (8.dp).
     */
    val ButtonIconGap: androidx.compose.ui.unit.Dp = 4.dp

    // ── 英雄卡 + 图标 ────────────────────────────────────
    val HeroMinHeight: androidx.compose.ui.unit.Dp = 110.dp
    val HeroTitleSize: TextUnit = 22.sp
    /**
     * Leaves 28 − 22 = 6.sp of leading around HeroTitleSize text.
     */
    val HeroTitleLineHeight: TextUnit = 28.sp
    val HeroSubtitleSize: TextUnit = 14.sp
    val HeroTextGap: androidx.compose.ui.unit.Dp = 4.dp
    val HeroPadding: androidx.compose.ui.unit.Dp = 16.dp
    /**
     * At 92.dp it is 18.dp less than HeroMinHeight (110.dp). The X and Y offsets below are
     * separate values of 10.dp and 12.dp.
     */
    val HeroIconSize: androidx.compose.ui.unit.Dp = 92.dp
    val HeroIconOffsetX: androidx.compose.ui.unit.Dp = 10.dp
    val HeroIconOffsetY: androidx.compose.ui.unit.Dp = 12.dp

    // ── 信息行图标 / 条目 / 胶囊 / 统计卡 ──────────────────
    val InfoIconSize: androidx.compose.ui.unit.Dp = 24.dp
    val InfoIconGap: androidx.compose.ui.unit.Dp = 12.dp
    val InfoTitleSize: TextUnit = 17.sp
    val InfoValueSize: TextUnit = 14.sp
    val InfoValueGap: androidx.compose.ui.unit.Dp = 2.dp
    /** 信息行间距。 */
    val InfoRowGap: androidx.compose.ui.unit.Dp = 24.dp

    /** 条目图标尺寸。 */
    val EntityIconSize: androidx.compose.ui.unit.Dp = 40.dp
    val EntityIconRadius: androidx.compose.ui.unit.Dp = 12.dp
    val EntityRowMinHeight: androidx.compose.ui.unit.Dp = 64.dp
    val EntityTitleSize: TextUnit = 17.sp
    val EntitySubtitleSize: TextUnit = 14.sp

    /**
     * ModePillPaddingV takes 2.dp above and 2.dp below, leaving 20 − 4 = 16.dp for the 11.sp
     * label. The label scales with font size, but this height does not.
     */
    val ModePillHeight: androidx.compose.ui.unit.Dp = 20.dp
    val ModePillRadius: androidx.compose.ui.unit.Dp = 6.dp
    val ModePillTextSize: TextUnit = 11.sp
    val ModePillPaddingH: androidx.compose.ui.unit.Dp = 8.dp
    val ModePillPaddingV: androidx.compose.ui.unit.Dp = 2.dp
    /** 胶囊 tint 透明度。 */
    const val ModePillTintAlpha: Float = 0.2f

    /** 统计卡高度。 */
    val StatCardHeight: androidx.compose.ui.unit.Dp = 68.dp
    val StatGap: androidx.compose.ui.unit.Dp = 12.dp
    /**
     * The number and label line heights add up to 34 + 18 = 52 units, which is 16 below the 68.dp
     * StatCardHeight at the default font scale.
     */
    val StatNumberSize: TextUnit = 30.sp
    val StatNumberLineHeight: TextUnit = 34.sp
    val StatLabelSize: TextUnit = 14.sp
    val StatLabelLineHeight: TextUnit = 18.sp
    /** 统计卡文字整体上移量。 */
    val StatInkRise: androidx.compose.ui.unit.Dp = 3.dp
    /** 统计卡水平内边距。 */
    val StatPaddingHorizontal: androidx.compose.ui.unit.Dp = 16.dp
    /** 单选圆点尺寸。 */
    val RadioDotSize: androidx.compose.ui.unit.Dp = 20.dp
    /**
     * A 1.5.dp ring drawn on the 20.dp RadioDotSize.
     */
    val RadioDotStroke: androidx.compose.ui.unit.Dp = 1.5.dp

    // ── 引导页 ──────────────────────────────────────────
    const val OnboardAnimMs: Int = 300
    val OnboardProgressHeight: androidx.compose.ui.unit.Dp = 3.dp
    val OnboardProgressTop: androidx.compose.ui.unit.Dp = 6.dp
    val OnboardProgressGap: androidx.compose.ui.unit.Dp = 10.dp
    val OnboardHeaderBottom: androidx.compose.ui.unit.Dp = 4.dp
    val OnboardStepLabelSize: TextUnit = 13.sp
    val OnboardSkipSize: TextUnit = 15.sp
    val OnboardSkipPaddingH: androidx.compose.ui.unit.Dp = 8.dp
    val OnboardSkipPaddingV: androidx.compose.ui.unit.Dp = 6.dp
    /**
     * 12.dp larger than HeroIconSize (92.dp).
     */
    val OnboardHeroIcon: androidx.compose.ui.unit.Dp = 104.dp
    val OnboardHeroTop: androidx.compose.ui.unit.Dp = 24.dp
    val OnboardHeroBottom: androidx.compose.ui.unit.Dp = 24.dp
    val OnboardHeroGap: androidx.compose.ui.unit.Dp = 18.dp
    val OnboardHeroTitleSize: TextUnit = 27.sp
    /**
     * Gives 34 − 27 = 7.sp of leading, the same as the body pair below (22 − 15 = 7.sp).
     */
    val OnboardHeroTitleLineHeight: TextUnit = 34.sp
    val OnboardHeroBodySize: TextUnit = 15.sp
    val OnboardHeroBodyLineHeight: TextUnit = 22.sp
    val OnboardHeroBodyGap: androidx.compose.ui.unit.Dp = 10.dp
    val OnboardStateIcon: androidx.compose.ui.unit.Dp = 40.dp
    /**
     * Inside the 40.dp OnboardStateIcon, a centered 22.dp glyph leaves (40 − 22) / 2 = 9.dp on
     * each side.
     */
    val OnboardStateGlyph: androidx.compose.ui.unit.Dp = 22.dp
    val OnboardDetailToggleSize: TextUnit = 14.sp
    val OnboardDetailGlyph: androidx.compose.ui.unit.Dp = 18.dp
    /**
     * Equal to OnboardStateGlyph (22.dp), a fixed width so the list text that follows lines up.
     */
    val OnboardStepIndexWidth: androidx.compose.ui.unit.Dp = 22.dp
    val OnboardListTitleSize: TextUnit = 15.sp
    val OnboardListNoteSize: TextUnit = 13.sp
    val OnboardSummaryLabelSize: TextUnit = 13.sp
    val OnboardSummaryValueSize: TextUnit = 15.sp
    /**
     * Same size as OnboardStepLabelSize and OnboardSummaryLabelSize (13.sp).
     */
    val OnboardWelcomeSize: TextUnit = 13.sp
    /** 引导状态卡 tint 透明度。 */
    const val OnboardStateTintAlpha: Float = 0.14f
    /** 引导通知卡里胶囊按钮的最小宽度。 */
    val PillButtonMinWidth: androidx.compose.ui.unit.Dp = 96.dp
}
