/*
 * Builds the app theme by combining the stored UI mode, the user's color settings and the system
 * dark flag into a Miuix theme controller, then nests a Material theme inside it. Reading
 * UiModeStore.current, a Compose state, recomposes this function whenever the mode changes. In
 * Miuix mode the Material scheme is derived from Miuix colors plus pink brand tokens, while in
 * Material mode the app's own Material scheme is used and also seeds the Miuix palette.
 */
package com.dalralor.andbna.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.dalralor.andbna.data.PrefsWatch
import com.dalralor.andbna.ui.theme.AppMaterialTheme
import com.dalralor.andbna.ui.theme.ThemeController
import com.dalralor.andbna.ui.theme.rememberAppMaterialScheme
import top.yukonga.miuix.kmp.theme.ColorSchemeMode
import top.yukonga.miuix.kmp.theme.LocalContentColor
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.ThemePaletteStyle
import top.yukonga.miuix.kmp.theme.ThemeController as MiuixThemeController

@Composable
fun AndbnATheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val mode = UiModeStore.current
    val systemDark = isSystemInDarkTheme()
    PrefsWatch.observed()
    val appSettings = ThemeController.getAppSettings(context)
    // Dark when the setting forces dark, or when it follows the system and the system is dark; for
    // example, system mode on a light device gives false.
    val useDarkTheme = appSettings.colorMode.isDark || (appSettings.colorMode.isSystem && systemDark)

    val appColors = rememberAppMaterialScheme(useDarkTheme)
    // A stored key color of 0 means none and becomes null; any other Int is read as an ARGB color.
    val keyColor = appSettings.keyColor
        .takeIf { it != 0 }
        ?.let(::Color)
    // An unknown style name makes valueOf throw, and the code then falls back to TonalSpot.
    val paletteStyle = runCatching {
        ThemePaletteStyle.valueOf(appSettings.paletteStyle)
    }.getOrDefault(ThemePaletteStyle.TonalSpot)
    val materialPrimary = appColors.primary
    // The controller is rebuilt only when one of these five inputs changes.
    val miuixController = remember(mode, useDarkTheme, keyColor, paletteStyle, materialPrimary) {
        // Material mode seeds Miuix's Monet palette from the Material primary with a fixed
        // TonalSpot style, ignoring the user's key color and palette style.
        if (mode == UiMode.Material) {
            MiuixThemeController(
                colorSchemeMode = if (useDarkTheme) ColorSchemeMode.MonetDark else ColorSchemeMode.MonetLight,
                keyColor = materialPrimary,
                paletteStyle = ThemePaletteStyle.TonalSpot,
                isDark = useDarkTheme,
            )
        } else {
            MiuixThemeController(
                colorSchemeMode = if (useDarkTheme) ColorSchemeMode.Dark else ColorSchemeMode.Light,
                keyColor = keyColor,
                paletteStyle = paletteStyle,
                isDark = useDarkTheme,
            )
        }
    }

    MiuixTheme(controller = miuixController) {
        val c = MiuixTheme.colorScheme
        // Maps Miuix surfaces onto Material roles so Material components match Miuix; dark uses
        // Pink as primary and light uses PinkDeep, and roles not listed keep the Material3
        // defaults.
        val miuixScheme = if (useDarkTheme) {
            darkColorScheme(
                primary = Tokens.Pink, onPrimary = Color(0xFF3A2028), secondary = Tokens.PinkDeep,
                background = c.surface, onBackground = c.onSurface,
                surface = c.surfaceContainer, onSurface = c.onSurface,
                surfaceVariant = c.surfaceContainerHigh, onSurfaceVariant = c.onSurfaceVariantSummary,
                error = Color(0xFFFF8A80), onError = Color(0xFF3B0A06),
                errorContainer = Color(0xFF5A1F1A), onErrorContainer = Color(0xFFFFD9D4),
            )
        } else {
            lightColorScheme(
                primary = Tokens.PinkDeep, onPrimary = Color.White, secondary = Tokens.Pink,
                background = c.surface, onBackground = c.onSurface,
                surface = c.surfaceContainer, onSurface = c.onSurface,
                surfaceVariant = c.surfaceContainerHigh, onSurfaceVariant = c.onSurfaceVariantSummary,
                error = Color(0xFFC6443C), onError = Color.White,
                errorContainer = Color(0xFFFFE1DE), onErrorContainer = Color(0xFF6B1C17),
            )
        }

        CompositionLocalProvider(
            LocalUiMode provides mode,
            LocalContentColor provides c.onBackground,
        ) {
            // miuixScheme is built in every mode but passed here only in Miuix mode.
            AppMaterialTheme(colorScheme = if (mode == UiMode.Material) appColors else miuixScheme) {
                content()
            }
        }
    }
}
