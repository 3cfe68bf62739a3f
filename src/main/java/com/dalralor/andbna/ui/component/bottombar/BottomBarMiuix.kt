/*
 * Renders the main screen's bottom navigation as either a standard bar or a floating bar, chosen
 * by composition locals, and wires both to the shared pager state. Both variants build their items
 * from BottomBarDestination entries in declaration order, so an item's index is also the pager
 * page it selects. Selection is read from pagerState.selectedPage and changed through
 * pagerState.animateToPage, so the bar keeps no selection state of its own.
 */
package com.dalralor.andbna.ui.component.bottombar

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.ui.LocalMainPagerState
import com.dalralor.andbna.ui.component.FloatingBottomBar
import com.dalralor.andbna.ui.component.FloatingBottomBarItem
import com.dalralor.andbna.ui.theme.LocalEnableFloatingBottomBar
import com.dalralor.andbna.ui.theme.LocalEnableFloatingBottomBarBlur
import com.dalralor.andbna.ui.util.BlurredBar
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.NavigationBar
import top.yukonga.miuix.kmp.basic.NavigationBarItem
import top.yukonga.miuix.kmp.basic.NavigationItem
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.blur.Backdrop
import top.yukonga.miuix.kmp.blur.LayerBackdrop
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * [LocalEnableFloatingBottomBar] 为 false 时，保留 miuix 原先的 [NavigationBar]；为 true 时，使用仿写的 [FloatingBottomBar]
 *
 * @param blurBackdrop 模糊背景，需要手动传递
 */
@Composable
fun BottomBarMiuix(
    blurBackdrop: LayerBackdrop?,
    backdrop: Backdrop,
    modifier: Modifier
) {
    val pagerState = LocalMainPagerState.current
    val enableFloatingBottomBar = LocalEnableFloatingBottomBar.current
    // Blur needs both the user setting and Android 13 (API 33) or newer. On older devices
    // enableBlur is false whatever the setting says.
    val enableBlur = LocalEnableFloatingBottomBarBlur.current && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    // stringResource is resolved here, so both bar variants receive plain label strings in the
    // same order as the enum entries.
    val navigationItems = BottomBarDestination.entries.map { destination ->
        NavigationItem(
            label = stringResource(destination.label),
            icon = destination.icon,
        )
    }

    if (!enableFloatingBottomBar) {
        BlurredBar(backdrop = blurBackdrop) {
            // With a blur backdrop the bar is transparent, so the layer drawn by BlurredBar shows
            // through. With null it falls back to the opaque surface color.
            val color =
                if (blurBackdrop != null) Color.Transparent else MiuixTheme.colorScheme.surface
            // Each item gets an equal weighted share of the row width. Click lambdas are
            // remembered per pager and index, so they are not recreated on every recomposition.
            NavigationBar(modifier = modifier, color = color, content = {
                navigationItems.forEachIndexed { index, item ->
                    NavigationBarItem(
                        modifier = Modifier.weight(1f),
                        icon = item.icon,
                        label = item.label,
                        selected = pagerState.selectedPage == index,
                        onClick = remember(pagerState, index) { { pagerState.animateToPage(index) } },
                    )
                }
            })
        }
    } else {
        // The clickable modifier pairs a no-op handler with a null indication. Taps on the bar's
        // background are handled by the bar itself, with no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        val onBarClick = remember { { } }
        // Bottom padding is the navigation bar inset plus 12dp. For example, a 24dp inset lifts
        // the floating bar 36dp from the bottom edge. The selected index is passed as a remembered
        // lambda, so the current page is read only when the bar asks for it.
        FloatingBottomBar(
            modifier = modifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onBarClick
                )
                .padding(
                    start = 0.dp,
                    top = 0.dp,
                    end = 0.dp,
                    bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 12.dp
                ),
            selectedIndexProvider = remember(pagerState) { { pagerState.selectedPage } },
            onSelected = remember(pagerState) { { index -> pagerState.animateToPage(index) } },
            backdrop = backdrop,
            destinationsCount = navigationItems.size, // 传递目标数量
            enableBlur = enableBlur
        ) {
            // Each item also animates the pager directly on click. The 76dp minimum width stops
            // items from being squeezed narrower than that.
            navigationItems.forEachIndexed { index, item ->
                FloatingBottomBarItem(
                    onClick = {
                        pagerState.animateToPage(index)
                    },
                    modifier = Modifier.defaultMinSize(
                        minWidth = 76.dp
                    )
                ) {
                    // The label doubles as the icon's content description for accessibility
                    // services.
                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.label,
                        tint = MiuixTheme.colorScheme.onSurface
                    )
                    // The label is kept to one unwrapped line with visible overflow. A long
                    // translation draws past the item bounds instead of wrapping or being
                    // ellipsized.
                    Text(
                        text = item.label,
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                        color = MiuixTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Visible,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }

    }
}
