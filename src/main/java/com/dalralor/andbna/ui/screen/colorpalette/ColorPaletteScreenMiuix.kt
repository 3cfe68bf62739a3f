/*
 * Builds the theme settings screen: a scaffold with a top bar that may be blurred, over one lazy
 * list that shows a live miniature of the app followed by cards of theme switches, dropdowns and a
 * page scale control. Every shown value is read from the ColorPaletteUiState passed in, and every
 * change is reported through a ColorPaletteScreenActions callback rather than written locally, so
 * a control only moves for good once the caller supplies a new state. Apart from the scroll and
 * blur helpers, the only UI state kept here is whether the scale dialog is open and the slider
 * position during a drag. ThemePreviewCardMiuix turns the same key color, monet, palette style,
 * spec and bar settings into a preview, drawing its content blocks with PreviewBlockMiuix.
 */
package com.dalralor.andbna.ui.screen.colorpalette

import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamiccolor.ColorSpec
import com.materialkolor.rememberDynamicColorScheme
import com.dalralor.andbna.R
import com.dalralor.andbna.ui.component.miuix.ScaleDialog
import com.dalralor.andbna.ui.design.StatusColors
import com.dalralor.andbna.ui.theme.LocalEnableBlur
import com.dalralor.andbna.ui.theme.keyColorOptions
import com.dalralor.andbna.ui.util.BlurredBar
import com.dalralor.andbna.ui.util.rememberBlurBackdrop
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.SliderDefaults
import top.yukonga.miuix.kmp.basic.Slider
import top.yukonga.miuix.kmp.basic.TabRow
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TopAppBar
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

/**
 * Entry composable of the screen. It resolves the dark flag and the blur backdrop first, because
 * both the top bar and the preview depend on them, then hands everything else to the list content.
 * Nothing here persists a setting; each control calls the matching action with the chosen value,
 * e.g. picking the Dark tab calls actions.onSetThemeMode(2).
 */
@Composable
fun ColorPaletteScreenMiuix(
    state: ColorPaletteUiState,
    actions: ColorPaletteScreenActions,
) {
    // Wired both to the TopAppBar and, through nestedScrollConnection, to the LazyColumn, so
    // scrolling the list drives the bar's collapse.
    val scrollBehavior = MiuixScrollBehavior()
    // Read from the composition local rather than uiState.enableBlur, so the screen's own blur
    // follows LocalEnableBlur, not the switch value shown further down.
    val enableBlur = LocalEnableBlur.current
    // Null when blur is off; a null backdrop is treated as no blur for the top bar color and the
    // Box modifier below, and is also what BlurredBar receives.
    val backdrop = rememberBlurBackdrop(enableBlur)
    // With a backdrop the bar is left transparent so what BlurredBar draws behind it is not
    // covered; without one it takes the opaque surface color.
    val topBarColor = if (backdrop != null) Color.Transparent else MiuixTheme.colorScheme.surface
    // uiState holds the raw stored settings, while state also carries parsed values such as
    // currentColorMode, currentPaletteStyle and currentColorSpec that the preview uses.
    val uiState = state.uiState
    val currentColorMode = state.currentColorMode
    // An explicit dark mode wins, system mode follows the device setting, and every other mode is
    // light. This flag only feeds the preview card; the tab row below is driven by
    // uiState.themeMode instead.
    val isDarkTheme = when {
        currentColorMode.isDark -> true
        currentColorMode.isSystem -> isSystemInDarkTheme()
        else -> false
    }
    // Only the horizontal sides of the system bars and display cutout are applied as content
    // insets, e.g. a cutout on the left in landscape; the top is left to the top bar and the
    // bottom to the navigation bar spacer at the end of the list.
    val horizontalInsets = WindowInsets.systemBars.add(WindowInsets.displayCutout).only(WindowInsetsSides.Horizontal)

    // The content lambda receives innerPadding, which is passed on as the list's contentPadding so
    // the first item starts below the top bar while the list can still scroll under it.
    Scaffold(
        topBar = {
            BlurredBar(backdrop) {
                TopAppBar(
                    title = stringResource(R.string.settings_theme),
                    color = topBarColor,
                    scrollBehavior = scrollBehavior,
                    navigationIcon = {
                        IconButton(onClick = actions.onBack) {
                            Icon(
                                imageVector = MiuixIcons.Back,
                                contentDescription = stringResource(R.string.back),
                                tint = MiuixTheme.colorScheme.onSurface
                            )
                        }
                    }
                )
            }
        },
        popupHost = {},
        contentWindowInsets = horizontalInsets,
    ) { innerPadding ->
        val showScaleDialog = rememberSaveable { mutableStateOf(false) }
        // When blur is on, layerBackdrop records this Box's content into the same backdrop that
        // BlurredBar was given, which lets the top bar blur the list beneath it. showScaleDialog,
        // declared just above, uses rememberSaveable so an open scale dialog survives
        // configuration changes.
        Box(
            modifier = if (backdrop != null) Modifier.layerBackdrop(backdrop) else Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // The 12dp horizontal padding frames every card, while contentPadding adds the
            // scaffold insets inside the scrolling area. The content lambda is remembered against
            // uiState, isDarkTheme, state, actions and the dialog flag holder, so it is rebuilt
            // only when one of these changes; changes to showScaleDialog's value are still seen
            // because the value is read inside the item composables.
            LazyColumn(
                modifier = Modifier
                    .fillMaxHeight()
                    .scrollEndHaptic()
                    .overScrollVertical()
                    .nestedScroll(scrollBehavior.nestedScrollConnection)
                    .padding(horizontal = 12.dp),
                contentPadding = innerPadding,
                content = remember<LazyListScope.() -> Unit>(
                    uiState,
                    isDarkTheme,
                    state,
                    actions,
                    showScaleDialog
                ) {
                    {
                        // All controls sit in one item, so the whole settings block is composed
                        // and scrolled as a single unit; only the trailing spacer is a separate
                        // item.
                        item {
                            // The 32dp gap above the preview and the 72dp gap below it set the
                            // preview apart from the controls.
                            Spacer(Modifier.height(32.dp))
                            // The preview gets the resolved dark flag rather than the raw theme
                            // mode, plus the palette style and spec already parsed in state, while
                            // the tab row and dropdowns below read the raw uiState values.
                            ThemePreviewCardMiuix(
                                keyColor = uiState.keyColor,
                                isDark = isDarkTheme,
                                miuixMonet = uiState.miuixMonet,
                                enableFloatingBottomBar = uiState.enableFloatingBottomBar,
                                enableFloatingBottomBarBlur = uiState.enableFloatingBottomBarBlur,
                                paletteStyle = state.currentPaletteStyle,
                                colorSpec = state.currentColorSpec,
                            )
                            Spacer(Modifier.height(72.dp))

                            // Tab labels in order 0 = system, 1 = light, 2 = dark; their positions
                            // must match the index mapping below and the values onSetThemeMode
                            // receives.
                            val themeIndexItems = listOf(
                                stringResource(R.string.settings_theme_mode_system),
                                stringResource(R.string.settings_theme_mode_light),
                                stringResource(R.string.settings_theme_mode_dark),
                            )
                            // Theme modes from 3 upwards share the three tabs of modes 0..2.
                            val selectedThemeIndex = (if (uiState.themeMode >= 3) uiState.themeMode - 3 else uiState.themeMode)
                                .coerceIn(0, 2)
                            // Example: themeMode 5 becomes 2 and shows the Dark tab, and coerceIn
                            // keeps an out-of-range value such as 9, which becomes 6, on the last
                            // tab. A tap reports only the plain index 0..2, so a stored mode above
                            // 2 is replaced by its base mode once the user taps a tab.
                            TabRow(
                                tabs = themeIndexItems,
                                selectedTabIndex = selectedThemeIndex,
                                onTabSelected = remember(actions) { { index -> actions.onSetThemeMode(index) } },
                                height = 48.dp,
                            )

                            // First card: the monet switch, with key color, palette style and spec
                            // nested under it in two levels of AnimatedVisibility.
                            Card(
                                modifier = Modifier
                                    .padding(top = 12.dp)
                                    .fillMaxWidth(),
                            ) {
                                val monetTitle = stringResource(R.string.settings_monet)
                                val miuixMonetValue = uiState.miuixMonet
                                // Turning this off hides the whole key color section below but
                                // leaves the stored key color, style and spec as they are, since
                                // nothing here resets them.
                                SwitchPreference(
                                    title = monetTitle,
                                    checked = miuixMonetValue,
                                    onCheckedChange = remember(actions) { { checked -> actions.onSetMiuixMonet(checked) } },
                                    startAction = {
                                        Icon(
                                            imageVector = ImageVector.vectorResource(R.drawable.ic_color_lens_24),
                                            contentDescription = null,
                                        )
                                    },
                                )
                                // Expands while monet is on; once collapsed, the dropdowns inside
                                // leave composition.
                                AnimatedVisibility(visible = uiState.miuixMonet) {
                                    Column {
                                        // Index 0 is the Default entry with key color 0, and the
                                        // rest follow keyColorOptions in order. Labels and values
                                        // are paired purely by position, so keyColorItems must
                                        // list names in the same order as keyColorOptions.
                                        val keyColorValues = listOf(0) + keyColorOptions
                                        val keyColorItems = listOf(
                                            stringResource(R.string.settings_key_color_default),
                                            stringResource(R.string.color_red),
                                            stringResource(R.string.color_pink),
                                            stringResource(R.string.color_purple),
                                            stringResource(R.string.color_deep_purple),
                                            stringResource(R.string.color_indigo),
                                            stringResource(R.string.color_blue),
                                            stringResource(R.string.color_cyan),
                                            stringResource(R.string.color_teal),
                                            stringResource(R.string.color_green),
                                            stringResource(R.string.color_yellow),
                                            stringResource(R.string.color_amber),
                                            stringResource(R.string.color_orange),
                                            stringResource(R.string.color_brown),
                                            stringResource(R.string.color_blue_grey),
                                            stringResource(R.string.color_sakura),
                                        )
                                        val keyColorTitle = stringResource(R.string.settings_key_color)
                                        // indexOf gives -1 for a key color not in the list, which
                                        // falls back to the Default entry; a stored color absent
                                        // from keyColorOptions therefore shows as Default without
                                        // changing the saved value.
                                        val selectedKeyColorIndex = keyColorValues.indexOf(uiState.keyColor).takeIf { it >= 0 } ?: 0
                                        // The chosen index is turned back into a color value
                                        // through keyColorValues before onSetKeyColor is called,
                                        // so the action receives 0 for Default and an option value
                                        // otherwise.
                                        OverlayDropdownPreference(
                                            title = keyColorTitle,
                                            items = keyColorItems,
                                            selectedIndex = selectedKeyColorIndex,
                                            startAction = {
                                                Icon(
                                                    imageVector = ImageVector.vectorResource(R.drawable.ic_palette_24),
                                                    contentDescription = null,
                                                )
                                            },
                                            onSelectedIndexChange = remember(actions, keyColorValues) { { index -> actions.onSetKeyColor(keyColorValues[index]) } },
                                        )
                                        // Style and spec only apply to a custom key color, so with
                                        // the default (0) they are hidden; this matches the
                                        // preview, which forces TonalSpot and the Default spec for
                                        // key color 0.
                                        AnimatedVisibility(
                                            visible = uiState.keyColor != 0,
                                        ) {
                                            Column {
                                                val paletteStyles = PaletteStyle.entries
                                                val colorStyleTitle = stringResource(R.string.settings_color_style)
                                                // Entries are listed by enum name and stored as that
                                                // name string, so a saved style is matched only
                                                // while the enum keeps that name.
                                                val colorStyleItems = paletteStyles.map { it.name }
                                                // A stored name that matches no entry gives -1,
                                                // which coerceAtLeast turns into the first entry for
                                                // display only.
                                                val selectedStyleIndex = paletteStyles.indexOfFirst { it.name == uiState.colorStyle }.coerceAtLeast(0)
                                                OverlayDropdownPreference(
                                                    title = colorStyleTitle,
                                                    items = colorStyleItems,
                                                    selectedIndex = selectedStyleIndex,
                                                    startAction = {
                                                        Icon(
                                                            imageVector = ImageVector.vectorResource(R.drawable.ic_style_24),
                                                            contentDescription = null,
                                                        )
                                                    },
                                                    onSelectedIndexChange = remember(actions, paletteStyles) { { index -> actions.onSetColorStyle(paletteStyles[index].name) } },
                                                )
                                                // Same name-based storage and fallback as the
                                                // palette style, over the SpecVersion enum.
                                                val colorSpecs = ColorSpec.SpecVersion.entries
                                                val colorSpecTitle = stringResource(R.string.settings_color_spec)
                                                val colorSpecItems = colorSpecs.map { it.name }
                                                val selectedSpecIndex = colorSpecs.indexOfFirst { it.name == uiState.colorSpec }.coerceAtLeast(0)
                                                OverlayDropdownPreference(
                                                    title = colorSpecTitle,
                                                    items = colorSpecItems,
                                                    selectedIndex = selectedSpecIndex,
                                                    startAction = {
                                                        Icon(
                                                            imageVector = ImageVector.vectorResource(R.drawable.ic_format_paint_24),
                                                            contentDescription = null,
                                                        )
                                                    },
                                                    onSelectedIndexChange = remember(actions, colorSpecs) { { index -> actions.onSetColorSpec(colorSpecs[index].name) } },
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // Second card: blur, floating bottom bar and its glass variant.
                            Card(
                                modifier = Modifier
                                    .padding(top = 12.dp)
                                    .fillMaxWidth(),
                            ) {
                                // The blur switch is composed only from Android 13 (API 33)
                                // upwards; below that it is absent, so the stored enableBlur value
                                // cannot be changed from this screen.
                                if (SDK_INT >= TIRAMISU) {
                                    val enableBlurTitle = stringResource(R.string.settings_enable_blur)
                                    val enableBlurSummary = stringResource(R.string.settings_enable_blur_summary)
                                    val enableBlurValue = uiState.enableBlur
                                    SwitchPreference(
                                        title = enableBlurTitle,
                                        summary = enableBlurSummary,
                                        startAction = {
                                            Icon(
                                                imageVector = ImageVector.vectorResource(R.drawable.ic_blur_on_24),
                                                contentDescription = null,
                                            )
                                        },
                                        checked = enableBlurValue,
                                        onCheckedChange = remember(actions) { { checked -> actions.onSetEnableBlur(checked) } },
                                    )
                                }
                                val floatingBottomBarTitle = stringResource(R.string.settings_floating_bottom_bar)
                                val floatingBottomBarSummary = stringResource(R.string.settings_floating_bottom_bar_summary)
                                val floatingBottomBarValue = uiState.enableFloatingBottomBar
                                SwitchPreference(
                                    title = floatingBottomBarTitle,
                                    summary = floatingBottomBarSummary,
                                    startAction = {
                                        Icon(
                                            imageVector = ImageVector.vectorResource(R.drawable.ic_dock_to_right_24),
                                            contentDescription = null,
                                        )
                                    },
                                    checked = floatingBottomBarValue,
                                    onCheckedChange = remember(actions) { { checked -> actions.onSetEnableFloatingBottomBar(checked) } },
                                )
                                // The glass switch shows only while the floating bar is on and,
                                // like blur, only from API 33. Turning the floating bar off hides
                                // it without clearing enableFloatingBottomBarBlur; the preview
                                // then ignores that flag because it draws the glass tint only on
                                // the floating bar.
                                AnimatedVisibility(
                                    visible = uiState.enableFloatingBottomBar && SDK_INT >= TIRAMISU,
                                ) {
                                    val glassTitle = stringResource(R.string.settings_enable_glass)
                                    val glassSummary = stringResource(R.string.settings_enable_glass_summary)
                                    val glassValue = uiState.enableFloatingBottomBarBlur
                                    SwitchPreference(
                                        title = glassTitle,
                                        summary = glassSummary,
                                        startAction = {
                                            Icon(
                                                imageVector = ImageVector.vectorResource(R.drawable.ic_blur_on_24),
                                                contentDescription = null,
                                            )
                                        },
                                        checked = glassValue,
                                        onCheckedChange = remember(actions) { { checked -> actions.onSetEnableFloatingBottomBarBlur(checked) } },
                                    )
                                }
                            }

                            // Third card: predictive back and page scale, including the scale
                            // dialog that the page scale row opens.
                            Card(
                                modifier = Modifier
                                    .padding(top = 12.dp)
                                    .fillMaxWidth(),
                            ) {
                                // Predictive back is offered only from Android 14 (API 34).
                                if (SDK_INT >= UPSIDE_DOWN_CAKE) {
                                    val predictiveBackTitle = stringResource(R.string.settings_enable_predictive_back)
                                    val predictiveBackSummary = stringResource(R.string.settings_enable_predictive_back_summary)
                                    val predictiveBackValue = uiState.enablePredictiveBack
                                    SwitchPreference(
                                        title = predictiveBackTitle,
                                        summary = predictiveBackSummary,
                                        startAction = {
                                            Icon(
                                                imageVector = ImageVector.vectorResource(R.drawable.ic_back_hand_24),
                                                contentDescription = null,
                                            )
                                        },
                                        checked = predictiveBackValue,
                                        onCheckedChange = remember(actions) { { checked -> actions.onSetEnablePredictiveBack(checked) } },
                                    )
                                }
                                val pageScale = uiState.pageScale
                                // Local slider position seeded from the saved scale and recreated
                                // whenever that saved value changes, so a scale set through the
                                // dialog resets the slider. During a drag only this local value
                                // moves; the slider and the percentage text update without
                                // touching stored settings.
                                val sliderScale = remember(pageScale) {
                                    mutableFloatStateOf(uiState.pageScale)
                                }
                                val pageScaleTitle = stringResource(R.string.settings_page_scale)
                                val pageScaleSummary = stringResource(R.string.settings_page_scale_summary)
                                val showScaleDialogState = showScaleDialog.value
                                // Shows the local slider value as a percentage cut down by toInt,
                                // e.g. 0.955 shows 95%, so it follows the thumb during a drag
                                // rather than the stored scale.
                                val ratioValue: @Composable RowScope.() -> Unit = {
                                    Text(
                                        text = (((sliderScale.floatValue) * 100).toInt()).toString() + "%",
                                        color = MiuixTheme.colorScheme.onSurfaceVariantActions,
                                    )
                                }
                                // Toggles rather than only opens; the same flag is passed to the
                                // row as holdDownState.
                                val onArrowPreferenceClick = remember(showScaleDialog) { { showScaleDialog.value = !showScaleDialog.value } }
                                // The value is reported through onSetPageScale only in
                                // onValueChangeFinished, so one drag from 1.0 to 0.9 sends a
                                // single call with the final value instead of one per movement.
                                // The range is 0.8..1.1, with key points every 0.1 and a
                                // magnetThreshold of 0.01.
                                val bottomContent: @Composable () -> Unit = {
                                    Slider(
                                        value = sliderScale.floatValue,
                                        onValueChange = { sliderScale.floatValue = it },
                                        valueRange = 0.8f..1.1f,
                                        onValueChangeFinished = { actions.onSetPageScale(sliderScale.floatValue) },
                                        hapticEffect = SliderDefaults.SliderHapticEffect.Step,
                                        showKeyPoints = true,
                                        keyPoints = listOf(0.8f, 0.9f, 1.0f, 1.1f),
                                        magnetThreshold = 0.01f,
                                    )
                                }
                                ArrowPreference(
                                    title = pageScaleTitle,
                                    summary = pageScaleSummary,
                                    startAction = {
                                        Icon(
                                            imageVector = ImageVector.vectorResource(R.drawable.ic_fit_screen_24),
                                            contentDescription = null,
                                        )
                                    },
                                    endActions = ratioValue,
                                    bottomAction = bottomContent,
                                    holdDownState = showScaleDialogState,
                                    onClick = onArrowPreferenceClick,
                                )
                                // The dialog reads the stored scale through a lambda remembered
                                // per uiState and writes through the same onSetPageScale action as
                                // the slider; the slider then picks up the new value through the
                                // remember keyed on pageScale.
                                ScaleDialog(
                                    show = showScaleDialog.value,
                                    onDismissRequest = remember(showScaleDialog) { { showScaleDialog.value = false } },
                                    scale = remember(uiState) { { uiState.pageScale } },
                                    onScaleChange = remember(actions) { { scale -> actions.onSetPageScale(scale) } },
                                )
                            }
                        }
                        // Separate trailing item sized to the navigation bar inset, so the last
                        // card can scroll clear of the system navigation bar.
                        item {
                            Spacer(Modifier.navigationBarsPadding())
                        }
                    }
                }
            )
        }
    }
}

/**
 * Draws a miniature phone screen: a header with the app name, three content blocks and either a
 * floating pill bar or a full-width docked bar. Colors come from a scheme generated from the key
 * color when miuixMonet is on, and from the current Miuix theme otherwise.
 */
@Composable
private fun ThemePreviewCardMiuix(
    keyColor: Int,
    isDark: Boolean,
    miuixMonet: Boolean,
    enableFloatingBottomBar: Boolean = false,
    enableFloatingBottomBarBlur: Boolean = false,
    paletteStyle: PaletteStyle = PaletteStyle.TonalSpot,
    colorSpec: ColorSpec.SpecVersion = ColorSpec.SpecVersion.SPEC_2021,
) {
    val configuration = LocalConfiguration.current
    // Width over height of the current screen in dp, e.g. 400 by 800 gives 0.5, so the preview
    // keeps the device's proportions.
    val screenAspectRatio = configuration.screenWidthDp.toFloat() / configuration.screenHeightDp
    val listItemTopCornerRadius = 20.dp
    // Key color 0 means no custom color: the theme primary seeds the scheme, and style and spec
    // are forced to TonalSpot and Default whatever was passed in. Any other Int is read as an ARGB
    // color.
    val seedColor = if (keyColor == 0) {
        MiuixTheme.colorScheme.primary
    } else {
        Color(keyColor)
    }
    val colorScheme = rememberDynamicColorScheme(
        seedColor = seedColor,
        isDark = isDark,
        isAmoled = false,
        style = if (keyColor == 0) {
            PaletteStyle.TonalSpot
        } else {
            paletteStyle
        },
        contrastLevel = 0.0,
        specVersion = if (keyColor == 0) {
            ColorSpec.SpecVersion.Default
        } else {
            colorSpec
        }
    )
    // Each preview color below switches between the generated scheme and the Miuix theme on
    // miuixMonet; the border and navigation icon colors always come from the Miuix theme.
    val previewBackground = if (miuixMonet) {
        colorScheme.background
    } else {
        MiuixTheme.colorScheme.surface
    }
    val previewText = if (miuixMonet) {
        colorScheme.onSurface
    } else {
        MiuixTheme.colorScheme.onBackground
    }
    // Without monet, the large top block uses the status OK surface color, chosen by the dark flag
    // passed in rather than by the current theme.
    val previewPrimaryContainer = if (miuixMonet) {
        colorScheme.secondaryContainer
    } else {
        if (isDark) StatusColors.OkSurfaceDark else StatusColors.OkSurfaceLight
    }
    val previewBlock = if (miuixMonet) {
        colorScheme.surfaceContainerHighest
    } else {
        MiuixTheme.colorScheme.surfaceVariant
    }
    val previewBar = if (miuixMonet) {
        colorScheme.surfaceContainer
    } else {
        MiuixTheme.colorScheme.surface
    }
    val previewPrimary = if (miuixMonet) {
        colorScheme.primary
    } else {
        MiuixTheme.colorScheme.primary
    }
    val previewBorder = MiuixTheme.colorScheme.outline
    val navBarIndicator = MiuixTheme.colorScheme.onSurfaceContainer
    // The inactive navigation icon is the indicator color at half alpha.
    val navBarInactive = MiuixTheme.colorScheme.onSurfaceContainer.copy(alpha = 0.5f)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The frame is 40% of the available width, with its height set by the screen ratio, e.g.
        // 160dp wide at ratio 0.5 is 320dp tall. It is clipped and bordered with the same 20dp
        // corner shape so the border follows the rounded edge.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .aspectRatio(screenAspectRatio)
                .clip(RoundedCornerShape(listItemTopCornerRadius))
                .background(previewBackground)
                .border(1.dp, previewBorder, RoundedCornerShape(listItemTopCornerRadius)),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier,
            ) {
                // A 48dp header row whose 24dp top padding puts the app name in its lower half,
                // leaving room that mimics a status bar.
                Row(
                    modifier = Modifier
                        .height(48.dp)
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.app_name),
                        color = previewText,
                        fontSize = 12.sp,
                    )
                }
                // Three stacked blocks of 78, 34 and 42dp, 6dp apart; the first uses the container
                // color as a highlight, the other two the plain block color.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    PreviewBlockMiuix(
                        color = previewPrimaryContainer,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(78.dp)
                    )
                    PreviewBlockMiuix(
                        color = previewBlock,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(34.dp)
                    )
                    PreviewBlockMiuix(
                        color = previewBlock,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(42.dp)
                    )
                }
            }
            // The bar is aligned to the frame's bottom edge on top of the column, so it covers
            // part of the content as a real bar would.
            if (enableFloatingBottomBar) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A 28dp tall pill with 14dp corners, half its height, so both ends are fully
                    // round. With glass on, the bar color drops to half alpha to hint at a
                    // see-through bar, and a faint outline at 10% of the text color marks its
                    // edge.
                    Row(
                        modifier = Modifier
                            .height(28.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                if (enableFloatingBottomBarBlur) previewBar.copy(alpha = 0.5f)
                                else previewBar
                            )
                            .border(0.5.dp, previewText.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Two icons: the first in the primary color as the selected one, the
                        // second in the text color.
                        repeat(2) { index ->
                            Box(
                                modifier = Modifier
                                    .size(13.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(if (index == 0) previewPrimary else previewText)
                            )
                        }
                    }
                }
            } else {
                // Docked bar: a 0.5dp divider line followed by a 36dp full-width bar.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth(),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(previewText.copy(alpha = 0.1f))
                    )
                    // The extra bottom padding lifts the icons away from the frame edge, and
                    // SpaceEvenly spreads the two icons across the width.
                    Row(
                        modifier = Modifier
                            .height(36.dp)
                            .fillMaxWidth()
                            .background(previewBar)
                            .padding(top = 2.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        // The first icon is drawn as selected with the indicator color, the second
                        // with the half-alpha inactive color.
                        repeat(2) { index ->
                            Box(
                                modifier = Modifier
                                    .size(15.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(if (index == 0) navBarIndicator else navBarInactive)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Rounded placeholder block whose size comes entirely from the caller's modifier; clip is applied
 * before background so the fill takes the 6dp corners.
 */
@Composable
private fun PreviewBlockMiuix(
    color: Color,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color)
    )
}
