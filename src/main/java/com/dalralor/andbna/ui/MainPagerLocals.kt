package com.dalralor.andbna.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.dalralor.andbna.ui.component.bottombar.MainPagerState

/**
 * No default exists, so reading without a provider throws.
 */
val LocalMainPagerState = staticCompositionLocalOf<MainPagerState> {
    error("LocalMainPagerState not provided")
}
