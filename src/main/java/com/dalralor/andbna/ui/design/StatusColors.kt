/*
 * Maps each StatusTone to an accent color and a card background; surface reads the Miuix theme's
 * surfaceContainer, so it must run inside composition.
 */
package com.dalralor.andbna.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 状态色令牌。
 * 浅/深色由主题判定（surfaceContainer 背景亮度 < 0.5 即深色）。
 */
object StatusColors {
    /**
     * Alpha of the accent tint laid over the theme surface for non-Ok tones.
     */
    const val TintAlpha = 0.10f

    val OkAccent = Color(0xFF36D167)
    val OkSurfaceLight = Color(0xFFDFFAE4)
    val OkSurfaceDark = Color(0xFF1A3825)

    val WarnAccent = Color(0xFFE8A33D)

    val ErrorAccent = Color(0xFFE4574F)

    val IdleAccent = Color(0xFF9E9AA0)

    @Composable
    @ReadOnlyComposable
    fun accent(tone: StatusTone): Color = when (tone) {
        StatusTone.Ok -> OkAccent
        StatusTone.Warn -> WarnAccent
        StatusTone.Error -> ErrorAccent
        StatusTone.Idle -> IdleAccent
    }

    @Composable
    fun surface(tone: StatusTone): Color {
        val base = MiuixTheme.colorScheme.surfaceContainer
        return when (tone) {
            // Ok picks a fixed surface by background luminance; other tones blend 10% accent over
            // base, e.g. Error over a white base gives a faint red.
            StatusTone.Ok -> if (base.luminance() < 0.5f) OkSurfaceDark else OkSurfaceLight
            else -> accent(tone).copy(alpha = TintAlpha).compositeOver(base)
        }
    }
}
