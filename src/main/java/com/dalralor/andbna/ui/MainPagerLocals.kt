/*
 * Shares the main pager state and a changeable bottom bar visibility flag with composables below
 * their provider.
 */
package com.dalralor.andbna.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.dalralor.andbna.ui.component.bottombar.MainPagerState

/**
 * No default exists, so reading this without a provider throws.
 */
val LocalMainPagerState = staticCompositionLocalOf<MainPagerState> {
    error("LocalMainPagerState not provided")
}

/**
 * Without a provider the bar counts as visible, and readers can toggle it through the shared
 * state.
 */
val LocalBottomBarVisible: ProvidableCompositionLocal<MutableState<Boolean>> =
    compositionLocalOf { mutableStateOf(true) }
