package com.dalralor.andbna.ui.screen.colorpalette

import androidx.compose.runtime.staticCompositionLocalOf
import com.dalralor.andbna.ui.screen.settings.SettingsUiState
import com.dalralor.andbna.ui.theme.ColorMode
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamiccolor.ColorSpec

/** 配色页的返回操作，由导航处提供。 */
val LocalPaletteBack = staticCompositionLocalOf<() -> Unit> { {} }

/** 配色页要显示的设置，外加由它们解析出的模式、风格与规范。 */
data class ColorPaletteUiState(
    val uiState: SettingsUiState,
    val currentColorMode: ColorMode,
    val currentPaletteStyle: PaletteStyle,
    val currentColorSpec: ColorSpec.SpecVersion,
)

/** 配色页的各项改动，与 SettingsViewModel 的 setter 一一对应。 */
data class ColorPaletteScreenActions(
    val onBack: () -> Unit,
    val onSetThemeMode: (Int) -> Unit,
    val onSetMiuixMonet: (Boolean) -> Unit,
    val onSetKeyColor: (Int) -> Unit,
    val onSetColorStyle: (String) -> Unit,
    val onSetColorSpec: (String) -> Unit,
    val onSetEnableBlur: (Boolean) -> Unit,
    val onSetEnableFloatingBottomBar: (Boolean) -> Unit,
    val onSetEnableFloatingBottomBarBlur: (Boolean) -> Unit,
    val onSetEnablePredictiveBack: (Boolean) -> Unit,
    val onSetPageScale: (Float) -> Unit,
)
