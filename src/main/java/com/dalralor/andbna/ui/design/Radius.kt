package com.dalralor.andbna.ui.design

import androidx.compose.ui.unit.dp

/** 视觉圆角令牌：所有圆角组件的圆角值引用于此 */
object Radius {
    val Card = 16.dp   // 卡片
    val Button = 16.dp // 胶囊按钮
    /**
     * 999.dp is far above half the height of any component here, so the corners round fully into a
     * capsule.
     */
    val Pill = 999.dp  // 全胶囊
}
