/*
 * Draws a vertical navigation rail with one item per BottomBarDestination entry, driven by the
 * main pager state from a composition local. Each item is selected when its index matches the
 * pager's selected page, and a click animates the pager to that index.
 */
package com.dalralor.andbna.ui.component.bottombar

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalralor.andbna.ui.LocalMainPagerState
import com.dalralor.andbna.ui.util.BlurredBar

import top.yukonga.miuix.kmp.basic.NavigationRail
import top.yukonga.miuix.kmp.basic.NavigationRailItem
import top.yukonga.miuix.kmp.blur.LayerBackdrop
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun NavigationRailMiuix(
    backdrop: LayerBackdrop?,
    modifier: Modifier = Modifier,
) {
    val state = LocalMainPagerState.current
    // Items keep the enum's entry order, so each item's list index is also the pager page it
    // selects.
    val items =
        BottomBarDestination.entries.map { destination ->
            stringResource(destination.label) to destination.icon
        }

    BlurredBar(
        backdrop = backdrop,
    ) {
        // With a backdrop the rail is transparent and paints no background of its own; otherwise
        // it uses the theme surface color.
        NavigationRail(
            modifier = modifier.fillMaxHeight(),
            color = if (backdrop != null) Color.Transparent else MiuixTheme.colorScheme.surface,
        ) {
            // This equal-weight spacer and the one below center the items vertically in the
            // full-height rail.
            Spacer(Modifier.weight(1f))
            items.forEachIndexed { index, item ->
                val (label, icon) = item

                // Clicks animate to the page instead of jumping to it.
                NavigationRailItem(
                    selected = state.selectedPage == index,
                    onClick = { state.animateToPage(index) },
                    icon = icon,
                    label = label,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }
            Spacer(Modifier.weight(1f))
        }
    }
}
