/*
 * Connects the colour palette screen to SettingsViewModel. The collected settings become a
 * ColorPaletteUiState, with the theme mode, palette style and colour spec parsed from their stored
 * int and string forms. The view model's setters are bundled as ColorPaletteScreenActions, and
 * both objects go to ColorPaletteScreenMiuix. The function recomposes, and rebuilds both objects,
 * whenever uiState emits.
 */
package com.dalralor.andbna.ui.screen.colorpalette

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalralor.andbna.ui.theme.ColorMode
import com.dalralor.andbna.ui.viewmodel.SettingsViewModel
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamiccolor.ColorSpec

/** 配色页（Route.ThemePalette）：SettingsViewModel 的状态交给 ColorPaletteScreenMiuix，改动写回它。 */
@Composable
fun ColorPaletteScreen() {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so it survives
    // recomposition and is shared with other callers under the same owner.
    val viewModel: SettingsViewModel = viewModel()
    // Collection lasts while this is composed; each emission recomposes and re-resolves the three
    // parsed values below.
    val uiState by viewModel.uiState.collectAsState()
    // Without a provider this is the composition local's default lambda, which does nothing.
    val onBack = LocalPaletteBack.current
    // Names that match no entry fall back to the defaults SettingsUiState starts from.
    val state = ColorPaletteUiState(
        uiState = uiState,
        currentColorMode = ColorMode.fromValue(uiState.themeMode),
        currentPaletteStyle = PaletteStyle.entries.firstOrNull { it.name == uiState.colorStyle } ?: PaletteStyle.TonalSpot,
        currentColorSpec = ColorSpec.SpecVersion.entries.firstOrNull { it.name == uiState.colorSpec } ?: ColorSpec.SpecVersion.SPEC_2021,
    )
    // Method references are passed uncalled, so each action forwards its argument straight to the
    // matching view-model setter.
    val actions = ColorPaletteScreenActions(
        onBack = onBack,
        onSetThemeMode = viewModel::setThemeMode,
        onSetMiuixMonet = viewModel::setMiuixMonet,
        onSetKeyColor = viewModel::setKeyColor,
        onSetColorStyle = viewModel::setColorStyle,
        onSetColorSpec = viewModel::setColorSpec,
        onSetEnableBlur = viewModel::setEnableBlur,
        onSetEnableFloatingBottomBar = viewModel::setEnableFloatingBottomBar,
        onSetEnableFloatingBottomBarBlur = viewModel::setEnableFloatingBottomBarBlur,
        onSetEnablePredictiveBack = viewModel::setEnablePredictiveBack,
        onSetPageScale = viewModel::setPageScale,
    )
    ColorPaletteScreenMiuix(state, actions)
}
