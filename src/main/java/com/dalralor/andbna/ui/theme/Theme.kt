/*
 * Provides composition locals for a colour mode code and blur and floating-bar flags, a theme
 * entry that falls back to stored settings, and a dark-mode check driven by the colour mode local.
 */
package com.dalralor.andbna.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.dalralor.andbna.ui.LocalUiMode
import com.dalralor.andbna.ui.UiMode

val LocalColorMode = staticCompositionLocalOf { 0 }
val LocalEnableBlur = staticCompositionLocalOf { false }
val LocalEnableFloatingBottomBar = staticCompositionLocalOf { false }
val LocalEnableFloatingBottomBarBlur = staticCompositionLocalOf { false }

@Composable
fun TemplateTheme(
    settings: AppSettings? = null,
    mode: UiMode = LocalUiMode.current,
    content: @Composable () -> Unit
) {
    // When no settings are passed, they are read through ThemeController using the current
    // Context.
    return MiuixTemplateTheme(settings ?: ThemeController.getAppSettings(LocalContext.current), content)
}

@Composable
fun isInDarkTheme(): Boolean = when (LocalColorMode.current) {
    1 -> false
    2 -> true
    4 -> false
    5, 6 -> true
    else -> isSystemInDarkTheme()
}
