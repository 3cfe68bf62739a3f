package com.dalralor.andbna.ui

/** The navigation actions the 设置 card triggers, bundled into one parameter. */
internal class SettingsActions(
    val onReselectMode: () -> Unit,
    val onOpenLog: () -> Unit,
    val onOpenTheme: () -> Unit,
    val onOpenTexts: () -> Unit,
    val onOpenAbout: () -> Unit,
    val onOpenModelConfig: () -> Unit,
    val onReplayOnboarding: () -> Unit,
)
