/*
 * Hero and StatNumber use SemiBold, CardTitle and Button Medium, selected bar labels Bold.
 */
package com.dalralor.andbna.ui.design

import androidx.compose.ui.text.font.FontWeight

/** 字重令牌 */
object TextWeight {
    val Hero = FontWeight.SemiBold
    val CardTitle = FontWeight.Medium
    val StatNumber = FontWeight.SemiBold
    val Button = FontWeight.Medium
    val BarSelected = FontWeight.Bold // Bar label selected state
}
