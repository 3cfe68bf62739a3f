/*
 * Builds a shared panel screen with an optional fixed header above a lazy list that can be wrapped
 * in pull-to-refresh. The list lambda is built first and wrapped by the refresh lambda. The result
 * is placed either directly or below the header in a column. The caller's modifier lands on
 * exactly one outer element.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import top.yukonga.miuix.kmp.basic.PullToRefresh
import top.yukonga.miuix.kmp.basic.rememberPullToRefreshState

/**
 * Status labels passed unchanged to PullToRefresh as refreshTexts; they are used only when
 * onRefresh is set.
 */
private val RefreshTexts = listOf("下拉刷新", "松开刷新", "正在刷新…", "刷新完成")

/**
 * 主面板统一壳：固定标题栏（不随列表滚动）+ 下拉刷新 + 列表内容。
 *
 * [topBar] 以 Column 在列表上方渲染。
 * 传入 [onRefresh] 时列表由 miuix 的 [PullToRefresh] 包裹，[refreshing] 表示是否正在刷新。
 *
 * [bottomInset] 作为列表底部留白。
 */
@Composable
fun PanelScreen(
    bottomInset: Dp,
    modifier: Modifier = Modifier,
    refreshing: Boolean = false,
    onRefresh: (() -> Unit)? = null,
    topBar: (@Composable () -> Unit)? = null,
    content: LazyListScope.() -> Unit,
) {
    // 无标题栏时列表自带页面上方间距；有标题栏时不再额外留白。
    val topPadding = if (topBar == null) PanelTokens.PageTop else 0.dp

    // The caller's modifier goes on the LazyColumn only when there is no topBar; otherwise the
    // outer Column takes it, so it is never applied twice.
    val listContent: @Composable () -> Unit = {
        LazyColumn(
            modifier = (if (topBar == null) modifier else Modifier).fillMaxSize(),
            contentPadding = PaddingValues(
                start = PanelTokens.PageHorizontal,
                top = topPadding,
                end = PanelTokens.PageHorizontal,
                // 底部留出 bottomInset 的高度
                bottom = bottomInset,
            ),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.CardSpacing),
            content = content,
        )
    }

    val refreshArea: @Composable () -> Unit = {
        if (onRefresh == null) {
            listContent()
        } else {
            // Zero padding here leaves the LazyColumn's own contentPadding as the only source of
            // page spacing.
            PullToRefresh(
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                pullToRefreshState = rememberPullToRefreshState(),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                refreshTexts = RefreshTexts,
                content = { listContent() },
            )
        }
    }

    // With no topBar, the refresh area is the root and the LazyColumn carries the caller's
    // modifier.
    if (topBar == null) {
        refreshArea()
    } else {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            topBar()
            // weight(1f) gives this Box the height left after topBar, so the list's fillMaxSize
            // fills only that remainder and the header stays fixed.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                refreshArea()
            }
        }
    }
}
