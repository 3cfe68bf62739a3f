/*
 * Keeps the highlighted page of the main pager separate from the pager's own current page while a
 * tap-started scroll is running. animateToPage records the target, and syncPage ignores page
 * changes until that scroll finishes.
 */
package com.dalralor.andbna.ui.component.bottombar

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.dalralor.andbna.ui.scrollToPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 主页分页的共享状态：底栏与侧栏读 [selectedPage]，点选时调 [animateToPage]。
 */
class MainPagerState(private val pagerState: PagerState, private val scope: CoroutineScope) {
    var selectedPage by mutableIntStateOf(pagerState.currentPage)
        private set

    /** The page a tap is scrolling to; the pages passed on the way there are not selected. */
    private var target: Int? = null

    fun animateToPage(index: Int) {
        // Set before the scroll starts, so the tapped item is highlighted at once.
        selectedPage = index
        target = index
        scope.launch {
            try {
                scrollToPage(pagerState, index)
            } finally {
                // A later tap owns the selection once it has started.
                if (target == index) {
                    target = null
                    // Once the scroll ends or is cancelled, the highlight takes the pager's real
                    // page. If the user taps 1 and then 3, the first scroll's finally block sees
                    // target 3 and leaves the selection alone.
                    selectedPage = pagerState.currentPage
                }
            }
        }
    }

    /** Follows the pager's current page, e.g. after a swipe. */
    fun syncPage() {
        // Example: a tap from page 0 to page 3 passes pages 1 and 2, but target is 3, so those
        // pages never become selected.
        if (target == null) selectedPage = pagerState.currentPage
    }
}

/**
 * Remembered per pagerState and coroutine scope, so recomposition keeps one instance along with
 * its pending target.
 */
@Composable
fun rememberMainPagerState(pagerState: PagerState): MainPagerState {
    val scope = rememberCoroutineScope()
    return remember(pagerState, scope) { MainPagerState(pagerState, scope) }
}
