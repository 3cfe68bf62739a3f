/*
 * Five fixed dp spacing steps, growing from 4 to 24.
 */
package com.dalralor.andbna.ui.design

import androidx.compose.ui.unit.dp

/** 间距令牌：页面、卡片、组件之间的间距取值 */
object Spacing {
    val Xs = 4.dp
    val Sm = 8.dp
    val Md = 12.dp
    val Lg = 16.dp
    val Xl = 24.dp
}
