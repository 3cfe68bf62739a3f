package com.dalralor.andbna.ui.design

import androidx.compose.ui.unit.sp

/** 文字大小令牌 */
object TextSize {
    val Hero = 22.sp        // 主页状态大卡
    /**
     * CardTitle and RowLabel share 17.sp; only the TextWeight.CardTitle weight sets titles apart.
     */
    val CardTitle = 17.sp   // 卡片组标题
    val RowLabel = 17.sp    // 行主文
    val RowValue = 14.sp    // 行附加说明
    val Caption = 12.sp     // 小号说明文字
    val Button = 15.sp      // 胶囊按钮
    val StatNumber = 28.sp  // 统计数值
    val BarLabel = 12.sp  // Bar label size
}
