/*
 * Animated jump of a pager to one fixed page, called from inside a coroutine.
 */
package com.dalralor.andbna.ui

import androidx.compose.foundation.pager.PagerState

/**
 * Animates to page index 3 and suspends until the animation ends.
 */
suspend fun scrollToSettingsPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(3)
}
