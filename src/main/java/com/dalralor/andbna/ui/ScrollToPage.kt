/*
 * Animates the pager to the given index and suspends until the scroll animation ends.
 */
package com.dalralor.andbna.ui

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
