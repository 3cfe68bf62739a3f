package com.dalralor.andbna.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Centralized color accessors that swap between Material 3 and Miuix themes. */
object PanelColors {

    /**
     * Every getter below branches on this flag, so a color picks up a theme switch whenever the
     * calling composable reads it again during recomposition.
     */
    private val isMaterial: Boolean
        /**
         * Only UiMode.Material selects the Material 3 scheme; any other value of LocalUiMode falls
         * through to the Miuix scheme.
         */
        @Composable get() = LocalUiMode.current == UiMode.Material

    // ── Text ──
    @get:Composable
    val onSurface: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.onSurface
        else MiuixTheme.colorScheme.onSurface

    /**
     * The Material branch returns onSurfaceVariant here, as do the next two getters, so three
     * distinct Miuix text roles share one Material color.
     */
    @get:Composable
    val onSurfaceContainer: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.onSurfaceVariant
        else MiuixTheme.colorScheme.onSurfaceContainer

    @get:Composable
    val onSurfaceVariantSummary: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.onSurfaceVariant
        else MiuixTheme.colorScheme.onSurfaceVariantSummary

    @get:Composable
    val onSurfaceVariantActions: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.onSurfaceVariant
        else MiuixTheme.colorScheme.onSurfaceVariantActions

    /**
     * The Material branch derives the color from onSurface with alpha 0.38, so an opaque onSurface
     * becomes the same hue at 38% opacity; the Miuix branch reads its own dedicated role.
     */
    @get:Composable
    val disabledOnSecondaryVariant: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
        else MiuixTheme.colorScheme.disabledOnSecondaryVariant

    /**
     * From here on, each getter except dividerLine reads the role with the same name from
     * whichever scheme is active.
     */
    @get:Composable
    val onBackground: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.onBackground
        else MiuixTheme.colorScheme.onBackground

    // ── Surfaces ──
    @get:Composable
    val surface: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.surface
        else MiuixTheme.colorScheme.surface

    /**
     * Surface tiers map by name, so the contrast between surfaceContainer and surfaceContainerHigh
     * comes from the active scheme.
     */
    @get:Composable
    val surfaceContainer: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.surfaceContainer
        else MiuixTheme.colorScheme.surfaceContainer

    @get:Composable
    val surfaceContainerHigh: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.surfaceContainerHigh
        else MiuixTheme.colorScheme.surfaceContainerHigh

    // ── Effects ──
    @get:Composable
    val dividerLine: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.outlineVariant
        else MiuixTheme.colorScheme.dividerLine

    /**
     * Unlike dividerLine above, which uses outlineVariant in Material mode, outline reads the
     * same-named role in both schemes.
     */
    @get:Composable
    val outline: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.outline
        else MiuixTheme.colorScheme.outline

    // ── Accents ──
    @get:Composable
    val primary: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.primary
        else MiuixTheme.colorScheme.primary

    @get:Composable
    val onPrimary: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.onPrimary
        else MiuixTheme.colorScheme.onPrimary

    /**
     * The container accents map one to one, so pairs such as tertiaryContainer and
     * onTertiaryContainer keep their contrast in both modes.
     */
    @get:Composable
    val secondaryContainer: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.secondaryContainer
        else MiuixTheme.colorScheme.secondaryContainer

    @get:Composable
    val tertiaryContainer: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.tertiaryContainer
        else MiuixTheme.colorScheme.tertiaryContainer

    @get:Composable
    val onTertiaryContainer: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.onTertiaryContainer
        else MiuixTheme.colorScheme.onTertiaryContainer

    @get:Composable
    val error: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.error
        else MiuixTheme.colorScheme.error

    @get:Composable
    val errorContainer: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.errorContainer
        else MiuixTheme.colorScheme.errorContainer

    @get:Composable
    val onErrorContainer: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.onErrorContainer
        else MiuixTheme.colorScheme.onErrorContainer

    /**
     * Like error and its containers, onError reads the same-named role in either scheme.
     */
    @get:Composable
    val onError: Color
        get() = if (isMaterial) MaterialTheme.colorScheme.onError
        else MiuixTheme.colorScheme.onError
}
