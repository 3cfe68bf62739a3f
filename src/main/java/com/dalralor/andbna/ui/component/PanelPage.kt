/*
 * Renders a titled, scrollable panel screen with a collapsing top bar, an optional blur behind
 * that bar and caller-supplied lazy-list content. PanelPage only chooses the theme, then both
 * branches draw the same PanelScaffold. PanelScaffold shares one scroll behavior between the top
 * bar and the list through nestedScroll, so scrolling the list drives the bar's collapse. When a
 * backdrop exists, the content Box records it as a layer and it is also passed to BlurredBar, with
 * the bar itself made transparent.
 */
package com.dalralor.andbna.ui.component

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.dalralor.andbna.ui.UiMode
import com.dalralor.andbna.ui.LocalUiMode
import com.dalralor.andbna.ui.theme.MiuixTemplateTheme
import com.dalralor.andbna.ui.theme.ThemeController
import com.dalralor.andbna.ui.theme.LocalEnableBlur
import com.dalralor.andbna.ui.util.BlurredBar
import com.dalralor.andbna.ui.util.rememberBlurBackdrop
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.TopAppBar
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

@Composable
fun PanelPage(
    title: String,
    bottomInnerPadding: Dp,
    content: LazyListScope.() -> Unit,
) {
    // In Miuix mode the scaffold is drawn in the theme already in effect. Otherwise it is wrapped
    // in MiuixTemplateTheme, built from the settings ThemeController returns for this context,
    // because the scaffold reads MiuixTheme colors.
    if (LocalUiMode.current == UiMode.Miuix) {
        PanelScaffold(title, bottomInnerPadding, content)
    } else {
        val context = LocalContext.current
        val settings = ThemeController.getAppSettings(context)
        MiuixTemplateTheme(settings) {
            PanelScaffold(title, bottomInnerPadding, content)
        }
    }
}

@Composable
private fun PanelScaffold(
    title: String,
    bottomInnerPadding: Dp,
    content: LazyListScope.() -> Unit,
) {
    val topAppBarScrollBehavior = MiuixScrollBehavior()
    // Blur needs both the ambient flag and API 33 (TIRAMISU) or later, so older devices always
    // request a backdrop with false.
    val blurEnabled = LocalEnableBlur.current && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    val backdrop = rememberBlurBackdrop(blurEnabled)
    // A transparent bar lets the blurred layer show through. Without a backdrop the bar falls back
    // to the theme's surface color.
    val barColor = if (backdrop != null) Color.Transparent else MiuixTheme.colorScheme.surface

    Scaffold(
        topBar = {
            BlurredBar(backdrop) {
                TopAppBar(
                    title = title,
                    color = barColor,
                    scrollBehavior = topAppBarScrollBehavior,
                )
            }
        },
        popupHost = { },
        contentWindowInsets = WindowInsets.systemBars
            .add(WindowInsets.displayCutout)
            .only(WindowInsetsSides.Horizontal),
    ) { innerPadding ->
        Box(modifier = if (backdrop != null) Modifier.layerBackdrop(backdrop) else Modifier) {
            // Modifier order matters here. bottomInnerPadding sits outside the scroll and
            // overscroll handlers, while the page padding is applied innermost, after nestedScroll
            // has linked the list to the bar's collapse.
            val layoutModifier = Modifier
                .fillMaxHeight()
                .padding(bottom = bottomInnerPadding)
                .scrollEndHaptic()
                .overScrollVertical()
                .nestedScroll(topAppBarScrollBehavior.nestedScrollConnection)
                .padding(
                    horizontal = PanelTokens.PageHorizontal,
                    vertical = PanelTokens.PageTop,
                )
            // Scaffold's innerPadding goes in as contentPadding rather than as a modifier, so it
            // scrolls with the items instead of shrinking the list's viewport.
            LazyColumn(
                modifier = layoutModifier,
                contentPadding = innerPadding,
                verticalArrangement = Arrangement.spacedBy(PanelTokens.CardSpacing),
            ) {
                // Caller items are emitted first, so the spacer below is always the final item.
                content()
                // With spacedBy, this empty item adds one more CardSpacing gap after the last
                // card. Its key must not clash with keys used by content.
                item(key = "panel-page-bottom-spacer") { }
            }
        }
    }
}
