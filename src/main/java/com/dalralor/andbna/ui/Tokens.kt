/*
 * Fixed brand and status colors; Pink and PinkDeep fill the primary and secondary roles of the
 * Miuix-mode Material scheme.
 */
package com.dalralor.andbna.ui

import androidx.compose.ui.graphics.Color

object Tokens {
    val Pink = Color(0xFFFF8FB1)
    val PinkDeep = Color(0xFFE5678F)
    val Ok = Color(0xFF3FBF7F)
    val Idle = Color(0xFFBFB5BB)
    val Bad = Color(0xFFE4574F)

    val OkSurfaceLight = Color(0xFFDFFAE4)
    val OkSurfaceDark = Color(0xFF1A3825)
    val OkIcon = Color(0xFF36D167)
}
