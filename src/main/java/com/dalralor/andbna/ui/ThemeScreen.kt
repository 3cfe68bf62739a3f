/*
 * Builds a scrollable theme settings page that shows a decorative phone mock-up, a three-way
 * segmented picker for the display mode, two dropdowns for palette and style, and three on/off
 * switches. Each setting is read once from ThemePrefs into local Compose state when the page first
 * composes. Every control's handler follows the same order: update the local state so the UI
 * redraws, write the new value back with ThemePrefs, then call onChanged. The private helpers
 * ThemeHeader, ArrowBack, PhonePreview and ThemeModeSegments only draw, and receive their data and
 * callbacks from ThemeScreen.
 */
package com.dalralor.andbna.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Opacity
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.ui.component.PanelTokens
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference

// Theme settings page. Every choice persists via ThemePrefs and is reported
// through [onChanged].

private val MODE_LABELS = listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色")

/**
 * Pairs of stored key and displayed label, in dropdown order. The position in this list is the
 * dropdown index: the index goes from stored key to position on read, and from position back to
 * key on write.
 */
private val STYLE_LABELS = listOf("tonal" to "柔和", "vibrant" to "鲜艳", "neutral" to "低饱和")

/**
 * onChanged defaults to a no-op, so a caller that only needs persistence can leave it out; onBack
 * is invoked by both the system back gesture and the header arrow.
 */
@Composable
fun ThemeScreen(
    metrics: Metrics,
    onBack: () -> Unit,
    onChanged: () -> Unit = {},
) {
    val context = LocalContext.current
    // remember has no keys, so these values are loaded only on first composition; a change made to
    // ThemePrefs elsewhere while this page stays composed is not picked up here.
    var themeMode by remember { mutableStateOf(ThemePrefs.get(context, "theme_mode", "system")) }
    var themePalette by remember { mutableStateOf(ThemePrefs.get(context, "theme_color", "")) }
    var themeStyle by remember { mutableStateOf(ThemePrefs.get(context, "theme_style", "tonal")) }
    var floatBar by remember { mutableStateOf(ThemePrefs.flag(context, "float_bar")) }
    var enableBlur by remember { mutableStateOf(ThemePrefs.flag(context, "enable_blur")) }
    var enableLiquidGlass by remember { mutableStateOf(ThemePrefs.flag(context, "enable_liquid_glass")) }
    // One tint is shared by every row icon and the back arrow, so they all match.
    val summaryTint = PanelColors.onSurfaceVariantSummary

    // Routes the system back gesture through the same onBack the header button uses, so both exits
    // behave alike.
    BackHandler { onBack() }

    // padding(pad) is applied before verticalScroll, so the scrolling content starts below the top
    // bar instead of under it.
    Scaffold(
        topBar = { ThemeHeader(onBack = onBack) },
        containerColor = PanelColors.surface,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState()),
        ) {
            PageColumn(metrics) {
                PhonePreview()
                // The lambda receives one of the MODE_LABELS keys; onChanged is called only after
                // ThemePrefs.put has been called with that key.
                ThemeModeSegments(selected = themeMode) { key ->
                    themeMode = key
                    ThemePrefs.put(context, "theme_mode", key)
                    onChanged()
                }
                SectionCard(metrics) {
                    val paletteLabels = PaletteColor.entries.map { it.label }
                    // indexOfFirst yields -1 when the stored hex matches no PaletteColor entry,
                    // and coerceAtLeast turns that into 0, so the first entry appears selected.
                    // The stored value stays unchanged until the user picks one.
                    val paletteIndex = PaletteColor.entries
                        .indexOfFirst { it.hex == themePalette }
                        .coerceAtLeast(0)
                    // The selected index maps straight back through PaletteColor.entries, so the
                    // label list and the entry list must keep the same order.
                    OverlayDropdownPreference(
                        title = "主题色",
                        items = paletteLabels,
                        selectedIndex = paletteIndex,
                        onSelectedIndexChange = { next ->
                            themePalette = PaletteColor.entries[next].hex
                            ThemePrefs.put(context, "theme_color", themePalette)
                            onChanged()
                        },
                        startAction = { RowIcon(Icons.Filled.Palette, summaryTint) },
                        insideMargin = PanelTokens.PrefInside,
                    )
                    val styleLabels = STYLE_LABELS.map { it.second }
                    // For example, a stored "vibrant" gives index 1, while an unrecognised key
                    // gives -1, which is coerced to 0 and shows the first label.
                    val styleIndex = STYLE_LABELS
                        .indexOfFirst { it.first == themeStyle }
                        .coerceAtLeast(0)
                    // next indexes STYLE_LABELS, and the key (not the label) is what is saved.
                    OverlayDropdownPreference(
                        title = "调色风格",
                        items = styleLabels,
                        selectedIndex = styleIndex,
                        onSelectedIndexChange = { next ->
                            themeStyle = STYLE_LABELS[next].first
                            ThemePrefs.put(context, "theme_style", themeStyle)
                            onChanged()
                        },
                        startAction = { RowIcon(Icons.Filled.Tune, summaryTint) },
                        insideMargin = PanelTokens.PrefInside,
                    )
                }
                // The three switches share one card, with the spacing between them set to 2 dp.
                SectionCard(metrics, spacing = 2.dp) {
                    // The summary text is derived from the same state as checked, so the summary
                    // and the toggle cannot disagree.
                    SwitchPreference(
                        title = "悬浮底栏",
                        summary = if (floatBar) "已开启" else "已关闭",
                        checked = floatBar,
                        onCheckedChange = {
                            floatBar = it
                            ThemePrefs.putFlag(context, "float_bar", it)
                            onChanged()
                        },
                        startAction = { RowIcon(Icons.Filled.Layers, summaryTint) },
                        insideMargin = PanelTokens.PrefInside,
                    )
                    SwitchPreference(
                        title = "模糊",
                        summary = if (enableBlur) "已开启" else "已关闭",
                        checked = enableBlur,
                        onCheckedChange = {
                            enableBlur = it
                            ThemePrefs.putFlag(context, "enable_blur", it)
                            onChanged()
                        },
                        startAction = { RowIcon(Icons.Filled.BlurOn, summaryTint) },
                        insideMargin = PanelTokens.PrefInside,
                    )
                    SwitchPreference(
                        title = "液态玻璃",
                        summary = if (enableLiquidGlass) "已开启" else "已关闭",
                        checked = enableLiquidGlass,
                        onCheckedChange = {
                            enableLiquidGlass = it
                            ThemePrefs.putFlag(context, "enable_liquid_glass", it)
                            onChanged()
                        },
                        startAction = { RowIcon(Icons.Filled.Opacity, summaryTint) },
                        insideMargin = PanelTokens.PrefInside,
                    )
                }
            }
        }
    }
}

/**
 * The top bar draws its own status-bar inset padding, so the arrow and title sit below the system
 * status bar.
 */
@Composable
private fun ThemeHeader(onBack: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(start = 4.dp, end = 16.dp, bottom = 6.dp),
    ) {
        // The back arrow calls the same onBack that BackHandler uses.
        IconButton(onClick = onBack) { ArrowBack(PanelColors.onSurfaceVariantSummary) }
        Text(
            "主题设置",
            color = PanelColors.onBackground,
            fontSize = 28.sp,
            fontWeight = FontWeight(600),
            modifier = Modifier.padding(start = 12.dp, top = 2.dp),
        )
    }
}

/**
 * The AutoMirrored arrow flips in right-to-left layouts, and its size is fixed at 24 dp.
 */
@Composable
private fun ArrowBack(tint: Color) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        modifier = Modifier.size(24.dp),
        tint = tint,
    )
}

/**
 * Takes no parameters and reads no settings. Its colours come only from PanelColors and fixed
 * values.
 */
@Composable
private fun PhonePreview() {
    // Small decorative phone frame.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The frame has a fixed size of 156 by 286 dp. clip comes before background so the fill
        // follows the 24 dp corners, and border repeats the same shape so the outline matches.
        Column(
            Modifier
                .width(156.dp)
                .height(286.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(PanelColors.surfaceContainer)
                .border(1.dp, PanelColors.outline, RoundedCornerShape(24.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(14.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(PanelColors.onSurface.copy(alpha = 0.16f)),
            )
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(84.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF36D167)),
            )
            // weight(1f) gives this block whatever height the fixed children leave. The frame's
            // 286 dp minus 20 dp of padding is 266 dp. Subtracting 14 + 84 + 9 dp for the dot row
            // and 3 × 8 dp of gaps leaves 135 dp.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(PanelColors.onSurface.copy(alpha = 0.10f)),
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // The four dots are centred as a group, with 8 dp between each.
                repeat(4) {
                    Box(
                        Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(PanelColors.onSurfaceVariantSummary.copy(alpha = 0.55f)),
                    )
                }
            }
        }
    }
}

/**
 * Highlights the segment whose key equals selected. If selected matches none of the MODE_LABELS
 * keys, no segment is highlighted, but tapping still works.
 */
@Composable
private fun ThemeModeSegments(
    selected: String,
    onPick: (String) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(PanelColors.surfaceContainerHigh)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Destructures each pair into its stored key and displayed label; onPick receives the key.
        MODE_LABELS.forEach { (key, label) ->
            val sel = key == selected
            // weight(1f) splits the row into equal thirds. clickable comes after clip, so the
            // ripple keeps the rounded shape, and before the vertical padding, so the padded area
            // is tappable too.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (sel) PanelColors.primary else androidx.compose.ui.graphics.Color.Transparent)
                    .clickable { onPick(key) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The selected segment switches to onPrimary text and medium weight, so it stays
                // readable on the primary-coloured fill.
                Text(
                    label,
                    color = if (sel) PanelColors.onPrimary else PanelColors.onSurface,
                    fontSize = 14.sp,
                    fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal,
                )
            }
        }
    }
}
