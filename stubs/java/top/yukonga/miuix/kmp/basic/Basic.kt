// Stand-in for miuix (top.yukonga.miuix.kmp.basic), written from this project's calls: the basic
// components, each drawn with Compose foundation / material3.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import top.yukonga.miuix.kmp.preference.PreferenceRow
import top.yukonga.miuix.kmp.theme.LocalContentColor
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.PressFeedbackType
import top.yukonga.miuix.kmp.utils.TiltFeedback
import top.yukonga.miuix.kmp.utils.pressable
import kotlin.math.abs
import androidx.compose.material3.Icon as M3Icon
import androidx.compose.material3.LargeTopAppBar as M3LargeTopAppBar
import androidx.compose.material3.Scaffold as M3Scaffold
import androidx.compose.material3.Slider as M3Slider
import androidx.compose.material3.Switch as M3Switch
import androidx.compose.material3.Text as M3Text
import androidx.compose.material3.TopAppBar as M3TopAppBar

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign = TextAlign.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = MiuixTheme.textStyles.main,
) {
    val c = color.takeOrElse { style.color.takeOrElse { MiuixTheme.colorScheme.onBackground } }
    BasicText(
        text = text,
        modifier = modifier,
        style = style.merge(
            TextStyle(color = c, fontSize = fontSize, fontWeight = fontWeight, fontFamily = fontFamily, lineHeight = lineHeight, textAlign = textAlign)
        ),
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
    )
}

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
    M3Icon(imageVector, contentDescription, modifier, tint)

@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier.defaultMinSize(40.dp, 40.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** The popup host is drawn over the page, where overlays may place themselves. */
@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    containerColor: Color = MiuixTheme.colorScheme.surface,
    contentWindowInsets: WindowInsets = WindowInsets.systemBars.union(WindowInsets.displayCutout),
    popupHost: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    Box(modifier) {
        M3Scaffold(
            topBar = topBar,
            bottomBar = bottomBar,
            containerColor = containerColor,
            contentColor = MiuixTheme.colorScheme.onBackground,
            contentWindowInsets = contentWindowInsets,
            content = content,
        )
        // The popup host is empty by default here, whereas miuix's Scaffold defaults to its own
        // popup host, so popups that need a host appear only when the caller passes one.
        popupHost()
    }
}

/** Collapses the large top bar as the content scrolls up, and expands it at the top. */
@OptIn(ExperimentalMaterial3Api::class)
class ScrollBehavior internal constructor(internal val bar: TopAppBarScrollBehavior) {
    val nestedScrollConnection: NestedScrollConnection get() = bar.nestedScrollConnection
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MiuixScrollBehavior(): ScrollBehavior {
    val bar = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(rememberTopAppBarState())
    return remember(bar) { ScrollBehavior(bar) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun barColors(color: Color) = MiuixTheme.colorScheme.onBackground.let {
    TopAppBarDefaults.topAppBarColors(
        containerColor = color, scrolledContainerColor = color,
        titleContentColor = it, navigationIconContentColor = it, actionIconContentColor = it,
    )
}

@Composable
private fun Titles(title: String, subtitle: String) = Column {
    M3Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
    if (subtitle.isNotEmpty()) {
        M3Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
    }
}

/** Shows largeTitle while expanded and title once collapsed. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.surface,
    largeTitle: String? = null,
    subtitle: String = "",
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    scrollBehavior: ScrollBehavior? = null,
) {
    M3LargeTopAppBar(
        title = {
            val collapsed = (scrollBehavior?.bar?.state?.collapsedFraction ?: 0f) > 0.5f
            Titles(if (collapsed) title else largeTitle ?: title, subtitle)
        },
        modifier = modifier,
        navigationIcon = navigationIcon,
        actions = actions,
        colors = barColors(color),
        scrollBehavior = scrollBehavior?.bar,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SmallTopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.surface,
    subtitle: String = "",
    navigationIcon: @Composable () -> Unit = {},
) {
    M3TopAppBar(title = { Titles(title, subtitle) }, modifier = modifier, navigationIcon = navigationIcon, colors = barColors(color))
}

class CardColors(val color: Color)

object CardDefaults {
    @Composable
    fun defaultColors(color: Color = MiuixTheme.colorScheme.surfaceContainer) = CardColors(color)
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 16.dp,
    insideMargin: PaddingValues = PaddingValues(0.dp),
    colors: CardColors = CardDefaults.defaultColors(),
    pressFeedbackType: PressFeedbackType = PressFeedbackType.None,
    showIndication: Boolean = true,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    val source = remember { MutableInteractionSource() }
    val tilt = remember { TiltFeedback() }
    var m = modifier
    // Only the Tilt feedback takes effect here, and only on clickable cards; the library's other
    // press feedback types leave the card unchanged.
    if (onClick != null && pressFeedbackType == PressFeedbackType.Tilt) m = m.pressable(source, tilt)
    m = m.clip(shape).background(colors.color)
    if (onClick != null) m = m.clickable(source, if (showIndication) ripple() else null, onClick = onClick)
    Column(m.padding(insideMargin), content = content)
}

class TextButtonColors(val color: Color, val disabledColor: Color, val textColor: Color, val disabledTextColor: Color)

object ButtonDefaults {
    @Composable
    fun textButtonColors() = MiuixTheme.colorScheme.let {
        TextButtonColors(it.surfaceContainerHigh, it.surfaceContainerHigh.copy(alpha = 0.6f), it.onSurface, it.disabledOnSecondaryVariant)
    }

    @Composable
    fun textButtonColorsPrimary(color: Color = MiuixTheme.colorScheme.primary) = MiuixTheme.colorScheme.onPrimary.let {
        TextButtonColors(color, color.copy(alpha = 0.5f), it, it.copy(alpha = 0.7f))
    }
}

@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: TextButtonColors = ButtonDefaults.textButtonColors(),
    enabled: Boolean = true,
) {
    Box(
        modifier
            .defaultMinSize(58.dp, 48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (enabled) colors.color else colors.disabledColor)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) colors.textColor else colors.disabledTextColor, fontWeight = FontWeight.Medium)
    }
}

/** The label shows while the field is empty. */
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    singleLine: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    val c = MiuixTheme.colorScheme
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = MiuixTheme.textStyles.main.copy(color = c.onSurface),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        cursorBrush = SolidColor(c.primary),
        decorationBox = { inner ->
            Row(
                Modifier.clip(RoundedCornerShape(16.dp)).background(c.surfaceContainerHigh).padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty() && label.isNotEmpty()) Text(label, color = c.onSurfaceVariantSummary)
                    inner()
                }
                trailingIcon?.invoke()
            }
        },
    )
}

@Composable
fun HorizontalDivider(modifier: Modifier = Modifier, thickness: Dp = 0.75.dp, color: Color = MiuixTheme.colorScheme.dividerLine) {
    Box(modifier.fillMaxWidth().height(thickness).background(color))
}

@Composable
fun FloatingActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    containerColor: Color = MiuixTheme.colorScheme.primary,
    shadowElevation: Dp = 4.dp,
    minWidth: Dp = 60.dp,
    minHeight: Dp = 60.dp,
    content: @Composable () -> Unit,
) {
    Box(
        modifier.defaultMinSize(minWidth, minHeight).shadow(shadowElevation, shape).clip(shape).background(containerColor)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
fun Switch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) {
    val c = MiuixTheme.colorScheme
    // It is drawn as a material3 Switch, with that component's size and thumb, whereas miuix draws
    // its own switch.
    M3Switch(
        checked, onCheckedChange, modifier,
        colors = SwitchDefaults.colors(checkedTrackColor = c.primary, checkedThumbColor = c.onPrimary, uncheckedTrackColor = c.surfaceContainerHigh),
    )
}

@Composable
fun Checkbox(state: ToggleableState, onClick: (() -> Unit)?, modifier: Modifier = Modifier) {
    TriStateCheckbox(state, onClick, modifier, colors = CheckboxDefaults.colors(checkedColor = MiuixTheme.colorScheme.primary))
}

@Composable
fun BasicComponent(title: String, summary: String? = null, onClick: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    PreferenceRow(title, summary, onClick, null, PaddingValues(16.dp), modifier)
}

object SliderDefaults {
    enum class SliderHapticEffect { None, Step }
}

/**
 * A value within magnetThreshold (a share of the range) of a key point snaps to it; with the Step
 * effect, reaching a key point gives a haptic tick.
 */
@Composable
fun Slider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onValueChangeFinished: (() -> Unit)? = null,
    hapticEffect: SliderDefaults.SliderHapticEffect = SliderDefaults.SliderHapticEffect.None,
    showKeyPoints: Boolean = false,
    keyPoints: List<Float> = emptyList(),
    magnetThreshold: Float = 0f,
) {
    val c = MiuixTheme.colorScheme
    val haptic = LocalHapticFeedback.current
    val span = valueRange.endInclusive - valueRange.start
    val lastKey = remember { floatArrayOf(Float.NaN) }
    M3Slider(
        value = value,
        onValueChange = { v ->
            val key = keyPoints.firstOrNull { abs(it - v) <= magnetThreshold * span }
            if (key != null && key != lastKey[0] && hapticEffect == SliderDefaults.SliderHapticEffect.Step) {
                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
            }
            lastKey[0] = key ?: Float.NaN
            onValueChange(key ?: v)
        },
        modifier = modifier.drawWithContent {
            drawContent()
            if (showKeyPoints && span > 0f) keyPoints.forEach {
                val x = size.width * (it - valueRange.start) / span
                drawCircle(c.onSurfaceVariantSummary, 2.dp.toPx(), Offset(x, size.height / 2f))
            }
        },
        valueRange = valueRange,
        onValueChangeFinished = onValueChangeFinished,
    )
}

@Composable
fun TabRow(tabs: List<String>, selectedTabIndex: Int, onTabSelected: (Int) -> Unit, modifier: Modifier = Modifier, height: Dp = 42.dp) {
    val c = MiuixTheme.colorScheme
    Row(
        modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(12.dp)).background(c.surfaceContainer).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        tabs.forEachIndexed { i, tab ->
            val selected = i == selectedTabIndex
            Box(
                Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(10.dp))
                    .background(if (selected) c.surfaceContainerHigh else Color.Transparent)
                    .clickable(role = Role.Tab) { onTabSelected(i) },
                contentAlignment = Alignment.Center,
            ) {
                Text(tab, color = if (selected) c.onSurface else c.onSurfaceVariantSummary, fontSize = 14.sp, maxLines = 1)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberPullToRefreshState(): PullToRefreshState = androidx.compose.material3.pulltorefresh.rememberPullToRefreshState()

/** refreshTexts: pull, release, refreshing, done; the last shows briefly once a refresh ends. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullToRefresh(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    pullToRefreshState: PullToRefreshState = rememberPullToRefreshState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    refreshTexts: List<String> = emptyList(),
    content: @Composable () -> Unit,
) {
    var done by remember { mutableStateOf(false) }
    val was = remember { booleanArrayOf(isRefreshing) }
    LaunchedEffect(isRefreshing) {
        val ended = was[0] && !isRefreshing
        was[0] = isRefreshing
        if (ended) {
            done = true
            delay(800)
            done = false
        }
    }
    // The indicator is text alone, with no drawn progress ring or animation, and shows nothing at
    // all when refreshTexts is empty.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = pullToRefreshState,
        indicator = {
            val f = pullToRefreshState.distanceFraction
            val i = when {
                isRefreshing -> 2
                done -> 3
                f >= 1f -> 1
                f > 0f -> 0
                else -> -1
            }
            refreshTexts.getOrNull(i)?.let {
                Text(
                    it,
                    Modifier.align(Alignment.TopCenter).padding(contentPadding).padding(top = 12.dp),
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    fontSize = 13.sp,
                )
            }
        },
    ) { content() }
}

class NavigationItem(val label: String, val icon: ImageVector)

@Composable
private fun NavItem(selected: Boolean, onClick: () -> Unit, icon: ImageVector, label: String, modifier: Modifier) {
    val tint = if (selected) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurfaceVariantSummary
    Column(
        modifier.clickable(role = Role.Tab, onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, label, Modifier.size(26.dp), tint)
        Text(label, color = tint, fontSize = 12.sp, maxLines = 1)
    }
}

@Composable
fun NavigationBar(modifier: Modifier = Modifier, color: Color = MiuixTheme.colorScheme.surface, content: @Composable RowScope.() -> Unit) {
    Column(modifier.fillMaxWidth().background(color)) {
        Row(Modifier.fillMaxWidth().height(64.dp), verticalAlignment = Alignment.CenterVertically, content = content)
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
}

@Composable
fun NavigationBarItem(selected: Boolean, onClick: () -> Unit, icon: ImageVector, label: String, modifier: Modifier = Modifier) =
    NavItem(selected, onClick, icon, label, modifier)

@Composable
fun NavigationRail(modifier: Modifier = Modifier, color: Color = MiuixTheme.colorScheme.surface, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.background(color).padding(horizontal = 8.dp), horizontalAlignment = Alignment.CenterHorizontally, content = content)
}

@Composable
fun NavigationRailItem(selected: Boolean, onClick: () -> Unit, icon: ImageVector, label: String, modifier: Modifier = Modifier) =
    NavItem(selected, onClick, icon, label, modifier)
