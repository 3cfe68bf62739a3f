/*
 * Keeps the composable lambdas used by the top-level UI. Two render whole screens, PanelAppContent
 * and ColorPaletteScreen. Three draw icons: a back arrow and two overflow "more" icons from
 * different icon sets.
 */
package com.dalralor.andbna.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.dalralor.andbna.ui.screen.colorpalette.ColorPaletteScreen

import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.More

object ComposableSingletonsApp {
    internal var appContent: @Composable (() -> Unit) = {
        PanelAppContent()
    }

    internal var colorPalette: @Composable (() -> Unit) = {
        ColorPaletteScreen()
    }

    /**
     * Uses the auto-mirrored ArrowBack, so it flips in right-to-left layouts. No tint is passed,
     * so the material3 Icon default colour applies.
     */
    internal var backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal var moreIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "更多"
        )
    }

    /**
     * Serves the same role as moreIcon, but draws the Miuix More vector through the material3 Icon
     * composable.
     */
    internal var miuixMoreIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = MiuixIcons.More,
            contentDescription = "更多"
        )
    }
}
