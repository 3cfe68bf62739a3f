package com.dalralor.andbna.ui.screen.settings

/** 设置页的状态；默认值与 SettingsRepositoryImpl 未存时读到的一致。 */
data class SettingsUiState(
    val uiMode: String = "miuix",
    val themeMode: Int = 0,
    val miuixMonet: Boolean = false,
    val keyColor: Int = 0,
    val colorStyle: String = "TonalSpot",
    val colorSpec: String = "SPEC_2021",
    val enablePredictiveBack: Boolean = false,
    val enableBlur: Boolean = false,
    val enableFloatingBottomBar: Boolean = false,
    val enableFloatingBottomBarBlur: Boolean = false,
    val pageScale: Float = 1f,
)
