/*
 * Builds an optional blur backdrop and a bar container that blurs through it. rememberBlurBackdrop
 * returns null when blur is off or render effects are unsupported. BlurredBar treats a null
 * backdrop like blurActive being false and draws its content with no effect.
 */
package com.dalralor.andbna.ui.util

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import top.yukonga.miuix.kmp.blur.BlendColorEntry
import top.yukonga.miuix.kmp.blur.BlurColors
import top.yukonga.miuix.kmp.blur.LayerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop
import top.yukonga.miuix.kmp.blur.textureBlur
import top.yukonga.miuix.kmp.shader.isRenderEffectSupported
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun rememberBlurBackdrop(enableBlur: Boolean): LayerBackdrop? {
    // Both the flag and platform support are needed for a backdrop; callers get null otherwise.
    if (!enableBlur || !isRenderEffectSupported()) return null
    val surfaceColor = MiuixTheme.colorScheme.surface
    // Keyed on the surface colour, so a theme change rebuilds the lambda instead of keeping the
    // old colour.
    val contentDrawHandler: ContentDrawScope.() -> Unit = remember(surfaceColor) {
        {
            // The surface fill is drawn under the content, so transparent regions still capture an
            // opaque colour.
            drawRect(color = surfaceColor)
            drawContent()
        }
    }
    return rememberLayerBackdrop(onDraw = contentDrawHandler)
}

@Composable
fun BlurredBar(
    backdrop: LayerBackdrop?,
    blurActive: Boolean = true,
    content: @Composable () -> Unit
) {
    val effectModifier = if (blurActive && backdrop != null) {
        // A surface tint at 87% opacity is blended over the blur.
        val barColor = MiuixTheme.colorScheme.surface.copy(alpha = 0.87f)
        Modifier.textureBlur(
            backdrop = backdrop,
            shape = RectangleShape,
            blurRadius = 25f,
            colors = BlurColors(
                blendColors = listOf(
                    BlendColorEntry(color = barColor)
                )
            )
        )
    } else {
        // Without blur, the Box adds no effect.
        Modifier
    }
    Box(modifier = effectModifier, contentAlignment = Alignment.TopStart) {
        content()
    }
}
