/*
 * Holds the settings screen's state in a private MutableStateFlow, which is exposed read-only as
 * uiState. The state is filled from the repository when the view model is created and again on
 * each refresh. Each setter writes to the repository first and then copies the value into the
 * state, so the UI updates without reloading. Theme mode is the one coupled value: setThemeMode
 * and setMiuixMonet shift it between monet and non-monet codes.
 */
package com.dalralor.andbna.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalralor.andbna.data.SettingsRepository
import com.dalralor.andbna.data.SettingsRepositoryImpl
import com.dalralor.andbna.ui.screen.settings.SettingsUiState
import com.dalralor.andbna.ui.theme.ColorMode

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * repo defaults to a new SettingsRepositoryImpl when the caller passes none.
 */
class SettingsViewModel(
    private val repo: SettingsRepository = SettingsRepositoryImpl()
) : ViewModel() {
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // All eleven values are read first and then applied in one update, so collectors see a
        // single new state rather than a series of partial ones.
        viewModelScope.launch {
            val themeMode = repo.themeMode
            val miuixMonet = repo.miuixMonet
            val keyColor = repo.keyColor
            val enablePredictiveBack = repo.enablePredictiveBack
            val enableBlur = repo.enableBlur
            val enableFloatingBottomBar = repo.enableFloatingBottomBar
            val enableFloatingBottomBarBlur = repo.enableFloatingBottomBarBlur
            val pageScale = repo.pageScale
            val colorStyle = repo.colorStyle
            val colorSpec = repo.colorSpec
            val uiMode = repo.uiMode
            _uiState.update {
                it.copy(
                    uiMode = uiMode,
                    themeMode = themeMode,
                    miuixMonet = miuixMonet,
                    keyColor = keyColor,
                    colorStyle = colorStyle,
                    colorSpec = colorSpec,
                    enablePredictiveBack = enablePredictiveBack,
                    enableBlur = enableBlur,
                    enableFloatingBottomBar = enableFloatingBottomBar,
                    enableFloatingBottomBarBlur = enableFloatingBottomBarBlur,
                    pageScale = pageScale
                )
            }
        }
    }

    fun setThemeMode(mode: Int) {
        // This checks the repository's uiMode, not the state's copy. For example, with uiMode
        // "miuix" and monet on, mode 1 is stored as 4; in any other case, 1 stays 1.
        val target = if (repo.uiMode == "miuix" && _uiState.value.miuixMonet) mode + 3 else mode
        repo.themeMode = target
        _uiState.update { it.copy(themeMode = target) }
    }

    fun setColorMode(mode: ColorMode) {
        // Stores the enum's value unchanged, with no monet offset applied.
        repo.themeMode = mode.value
        _uiState.update { it.copy(themeMode = mode.value) }
    }

    fun setMiuixMonet(enabled: Boolean) {
        // This starts from the repository's stored mode, not from the state's themeMode.
        var mode = repo.themeMode
        val colorMode = ColorMode.fromValue(mode)
        // A mode is converted only when its monet flag disagrees with enabled; a mode that already
        // matches is kept as it is.
        if (enabled) {
            if (!colorMode.isMonet) {
                mode = colorMode.toMonetMode()
            }
        } else {
            if (colorMode.isMonet) {
                mode = colorMode.toNonMonetMode()
            }
        }
        repo.miuixMonet = enabled
        repo.themeMode = mode
        // Both fields change in one update, so the state never pairs the new monet flag with the
        // old mode.
        _uiState.update { it.copy(themeMode = mode, miuixMonet = enabled) }
    }

    fun setKeyColor(color: Int) {
        repo.keyColor = color
        _uiState.update { it.copy(keyColor = color) }
    }

    fun setColorStyle(style: String) {
        repo.colorStyle = style
        _uiState.update { it.copy(colorStyle = style) }
    }

    fun setColorSpec(spec: String) {
        repo.colorSpec = spec
        _uiState.update { it.copy(colorSpec = spec) }
    }

    fun setEnablePredictiveBack(enabled: Boolean) {
        repo.enablePredictiveBack = enabled
        _uiState.update { it.copy(enablePredictiveBack = enabled) }
    }

    fun setEnableBlur(enabled: Boolean) {
        repo.enableBlur = enabled
        _uiState.update { it.copy(enableBlur = enabled) }
    }

    fun setEnableFloatingBottomBar(enabled: Boolean) {
        repo.enableFloatingBottomBar = enabled
        _uiState.update { it.copy(enableFloatingBottomBar = enabled) }
    }

    fun setEnableFloatingBottomBarBlur(enabled: Boolean) {
        repo.enableFloatingBottomBarBlur = enabled
        _uiState.update { it.copy(enableFloatingBottomBarBlur = enabled) }
    }

    /**
     * The scale is stored and shown exactly as given, with no range check here.
     */
    fun setPageScale(scale: Float) {
        repo.pageScale = scale
        _uiState.update { it.copy(pageScale = scale) }
    }
}
