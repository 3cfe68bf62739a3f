/*
 * Builds the app's two theme layers: a Miuix theme driven by stored AppSettings, and a Material
 * colour scheme taken from system dynamic colour or fixed pink tokens. MiuixTemplateTheme resolves
 * dark mode first, then caches a theme controller keyed on the settings and that flag.
 * rememberAppMaterialScheme caches its scheme per context and dark flag, and AppMaterialTheme
 * applies a scheme it is given.
 */
package com.dalralor.andbna.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.dalralor.andbna.ui.Tokens
import top.yukonga.miuix.kmp.theme.ColorSchemeMode
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.ThemePaletteStyle
import top.yukonga.miuix.kmp.theme.ThemeController as MiuixThemeController

/**
 * Miuix 主题，按已存设置搭建：模式定深浅与是否 Monet，主题色（0 为无）与配色风格给 Monet 取色。
 */
@Composable
fun MiuixTemplateTheme(settings: AppSettings, content: @Composable () -> Unit) {
    // Dark and MonetDark force dark; System and MonetSystem follow the device. Example:
    // MonetSystem on a dark device gives true, while MonetLight always gives false.
    val dark = settings.colorMode.isDark || (settings.colorMode.isSystem && isSystemInDarkTheme())
    // Keyed on the whole AppSettings plus dark, so the controller is rebuilt when any setting or
    // the system theme changes and reused otherwise.
    val controller = remember(settings, dark) {
        val monet = settings.colorMode.isMonet
        MiuixThemeController(
            colorSchemeMode = when {
                // Monet is tested first and dark only picks its variant, so MonetSystem on a light
                // device yields MonetLight.
                monet && dark -> ColorSchemeMode.MonetDark
                monet -> ColorSchemeMode.MonetLight
                dark -> ColorSchemeMode.Dark
                else -> ColorSchemeMode.Light
            },
            keyColor = settings.keyColor.takeIf { it != 0 }?.let(::Color),
            // An unknown or empty style name falls back to TonalSpot.
            paletteStyle = runCatching { ThemePaletteStyle.valueOf(settings.paletteStyle) }
                .getOrDefault(ThemePaletteStyle.TonalSpot),
            isDark = dark,
        )
    }
    MiuixTheme(controller = controller, content = content)
}

/** Material 样式的配色：Android 12 起取系统动态色，更早的版本用应用的粉色。 */
@Composable
fun rememberAppMaterialScheme(dark: Boolean): ColorScheme {
    val context = LocalContext.current
    return remember(context, dark) {
        when {
            // VERSION_CODES.S is Android 12, the first release with dynamic colour; the dark flag
            // picks the dynamic variant.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            // On older releases the two pink tokens swap between primary and secondary depending
            // on dark.
            dark -> darkColorScheme(primary = Tokens.Pink, secondary = Tokens.PinkDeep)
            else -> lightColorScheme(primary = Tokens.PinkDeep, secondary = Tokens.Pink)
        }
    }
}

/**
 * Applies colorScheme to content through MaterialTheme; typography and shapes keep MaterialTheme's
 * defaults.
 */
@Composable
fun AppMaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colorScheme, content = content)
}
