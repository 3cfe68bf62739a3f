package com.dalralor.andbna.ui.design

import androidx.compose.ui.unit.dp

/** 尺寸令牌 */
object Size {
    val PageHorizontal = 12.dp // 页面水平外边距
    val CardGap = 12.dp        // 卡片间距
    val CardInside = 16.dp     // 卡内边距
    val RowMinHeight = 56.dp   // 行最小高度
    val Divider = 0.5.dp       // 卡内分隔线粗细
    val RowIcon = 24.dp        // 行图标尺寸
    val ButtonHeight = 40.dp   // 胶囊按钮高度
    val HeroMin = 110.dp       // 主页状态大卡最小高度
    val HeroIconSize = 82.dp     // 主页状态大卡图标尺寸
    val HeroIconOffsetX = 10.dp  // 主页状态大卡图标偏移量（X）
    val HeroIconOffsetY = 12.dp  // 主页状态大卡图标偏移量（Y）
    val StatCard = 72.dp
    val StatGap = 12.dp
    val BarItem = 56.dp  // Bar indicator/icon slot size
    /**
     * 64.dp is BarItem 56.dp plus BarInside 4.dp on each side.
     */
    val Bar = 64.dp  // Container height
    val BarInside = 4.dp      // 跑道内边距
    val BarMaxWidth = 480.dp  // 跑道最大宽度
    val BarGap = 12.dp        // 跑道与内容区间距
    val BarIcon = 22.dp  // Icon size
    val BadgeDot = 6.dp
    /**
     * Same 0.5.dp thickness as Divider.
     */
    val Hairline = 0.5.dp      // 极细分隔线厚度
}
