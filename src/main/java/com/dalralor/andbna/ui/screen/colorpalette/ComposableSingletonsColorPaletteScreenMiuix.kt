/*
 * Keeps ready-made composable lambdas for the color palette screen to pass into slot parameters:
 * the leading icons for settings rows, a back icon, an empty slot and a bottom spacer for lazy
 * lists. Because they are vals on an object, each lambda is created once and shared. The
 * composable reads they contain (strings, theme colors, insets, layout direction) happen only when
 * the lambda is invoked inside composition. The row icons share one pattern: a localized content
 * description, the theme's onBackground tint and 6.dp of end padding.
 */
package com.dalralor.andbna.ui.screen.colorpalette

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuOpen
import androidx.compose.material.icons.rounded.AspectRatio
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.CallToAction
import androidx.compose.material.icons.rounded.Colorize
import androidx.compose.material.icons.rounded.DesignServices
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material.icons.rounded.Wallpaper
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.dalralor.andbna.R

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

object ComposableSingletonsColorPaletteScreenMiuix {
    /**
     * The 6.dp end padding separates the icon from the row's text. The same padding and tint are
     * repeated by hand in every row icon below, so a spacing or color change has to be made in
     * each of them.
     */
    internal val monetIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Wallpaper,
            contentDescription = stringResource(R.string.settings_monet),
            modifier = Modifier.padding(end = 6.dp),
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }

    internal val keyColorIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Colorize,
            contentDescription = stringResource(R.string.settings_key_color),
            modifier = Modifier.padding(end = 6.dp),
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }

    internal val colorStyleIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Style,
            contentDescription = stringResource(R.string.settings_color_style),
            modifier = Modifier.padding(end = 6.dp),
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }

    internal val colorSpecIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.DesignServices,
            contentDescription = stringResource(R.string.settings_color_spec),
            modifier = Modifier.padding(end = 6.dp),
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }

    /**
     * Unlike the row icons, this has no padding and no content description, so accessibility
     * services get no label from the icon itself. Layout direction is read during composition and
     * captured by the graphicsLayer block. The flip changes only how the icon is drawn, not its
     * size or position.
     */
    internal val backIcon: @Composable () -> Unit = {
        val layoutDirection = LocalLayoutDirection.current
        Icon(
            imageVector = MiuixIcons.Back,
            contentDescription = null,
            modifier = Modifier.graphicsLayer {
                // Flip the icon horizontally in RTL layouts
                if (layoutDirection == LayoutDirection.Rtl) scaleX = -1f
            },
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }

    internal val blurIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.BlurOn,
            contentDescription = stringResource(R.string.settings_enable_blur),
            modifier = Modifier.padding(end = 6.dp),
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }

    internal val floatingBottomBarIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.CallToAction,
            contentDescription = stringResource(R.string.settings_floating_bottom_bar),
            modifier = Modifier.padding(end = 6.dp),
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }

    internal val glassIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.WaterDrop,
            contentDescription = stringResource(R.string.settings_enable_glass),
            modifier = Modifier.padding(end = 6.dp),
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }

    /**
     * The AutoMirrored icon variant mirrors itself in right-to-left layouts, so it needs no manual
     * flip like backIcon.
     */
    internal val predictiveBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.MenuOpen,
            contentDescription = stringResource(id = R.string.settings_enable_predictive_back),
            modifier = Modifier.padding(end = 6.dp),
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }

    internal val pageScaleIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.AspectRatio,
            contentDescription = stringResource(R.string.settings_page_scale),
            modifier = Modifier.padding(end = 6.dp),
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }

    /**
     * A no-op slot for parameters that need a composable but should render nothing here.
     */
    internal val empty: @Composable () -> Unit = {}

    /**
     * The LazyItemScope receiver lets this be passed straight to a lazy list item. Its height is
     * the bottom inset of the navigation bars plus that of the caption bar plus 12.dp, so the last
     * item can scroll clear of system bars. For example, a 48.dp navigation bar and no caption bar
     * give 48 + 0 + 12 = 60.dp. With no bars, only the 12.dp remains.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + WindowInsets.captionBar.asPaddingValues().calculateBottomPadding() + 12.dp))
    }
}
