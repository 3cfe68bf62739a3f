/*
 * Animates the pager to zero-based index 3 and suspends until the animation ends.
 */
package com.dalralor.andbna.ui

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToThirdPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(3)
}
