/*
 * Holds the fixed dp and sp sizes shared by panel components. For example, PanelConfirmDialog
 * spaces its buttons with ButtonGap.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 面板的间距与尺寸常量。 */
object PanelMetrics {
    // 卡片
    val CardRadius = 16.dp
    val CardInside = PaddingValues(16.dp) // 卡片内边距

    // 行（Item）
    val ContentGap = 12.dp
    val RowMinHeight = 56.dp

    // 字号
    val CardTitleSize = 17.sp
    /**
     * Kept separate from CardTitleSize even though both are 17.sp, so either can change without
     * affecting the other.
     */
    val BodySize = 17.sp
    val ValueSize = 14.sp
    val HintSize = 12.sp

    // 图标
    val RowIconSize = 24.dp
    val EmptyIconSize = 40.dp

    // 按钮行间距
    val ButtonGap = 8.dp

    // 提示块内边距
    val NoticeInside = PaddingValues(horizontal = 12.dp, vertical = 10.dp)

    // 分割线厚度
    val Divider = 0.5.dp

    // 日志对话框最大高度
    val LogDialogMaxHeight = 320.dp
}
