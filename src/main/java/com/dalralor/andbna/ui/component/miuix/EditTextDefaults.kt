/*
 * Supplies the default inner padding and theme-based color pairs for an edit-text style component.
 * Each color function wraps an enabled color and a disabled color in BasicComponentColors, which
 * picks between them by the enabled state. The functions must be called from composition, because
 * their default arguments read MiuixTheme.colorScheme.
 */
package com.dalralor.andbna.ui.component.miuix

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import top.yukonga.miuix.kmp.theme.MiuixTheme

object EditTextDefaults {
    /**
     * Applies the same 16 dp on all four sides.
     */
    val InsideMargin = PaddingValues(16.dp)

    @Composable
    fun titleColor(
        color: Color = MiuixTheme.colorScheme.onSurface,
        disabledColor: Color = MiuixTheme.colorScheme.disabledOnSecondaryVariant
    ) = BasicComponentColors(
        color = color,
        disabledColor = disabledColor
    )

    @Composable
    fun summaryColor(
        color: Color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        disabledColor: Color = MiuixTheme.colorScheme.disabledOnSecondaryVariant
    ) = BasicComponentColors(
        color = color,
        disabledColor = disabledColor
    )

    /**
     * Uses the same disabled color as title and summary; only the enabled color differs.
     */
    @Composable
    fun rightActionColors(
        color: Color = MiuixTheme.colorScheme.onSurfaceVariantActions,
        disabledColor: Color = MiuixTheme.colorScheme.disabledOnSecondaryVariant
    ) = BasicComponentColors(
        color = color,
        disabledColor = disabledColor
    )
}
