/*
 * Draws a pill-shaped bottom bar with a highlight under the selected item that can be dragged
 * sideways. The selected index comes in from the caller through selectedIndexProvider and drives a
 * DampedDragAnimation. The animation's value counts in items and its offset is added in pixels, so
 * the indicator sits at value × item width + offset. When a drag ends, that position is rounded to
 * the nearest item, animated there, and only then reported through onSelected. The item width
 * comes from the measured content row, so the indicator lines up only when the children have equal
 * widths.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import com.dalralor.andbna.ui.component.miuix.animation.DampedDragAnimation
import com.dalralor.andbna.ui.design.Radius
import com.dalralor.andbna.ui.design.Size
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.blur.Backdrop
import top.yukonga.miuix.kmp.blur.BlendColorEntry
import top.yukonga.miuix.kmp.blur.BlurColors
import top.yukonga.miuix.kmp.blur.textureBlur
import top.yukonga.miuix.kmp.theme.MiuixTheme
import kotlin.math.roundToInt

/**
 * 悬浮底栏：胶囊形跑道，选中项下方一块指示器；指示器可横向拖动，松手落到最近的一项并选中它。
 * [destinationsCount] 项平分跑道宽度。
 */
@Composable
fun FloatingBottomBar(
    modifier: Modifier = Modifier,
    selectedIndexProvider: () -> Int,
    onSelected: (Int) -> Unit,
    backdrop: Backdrop,
    destinationsCount: Int,
    enableBlur: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    // Read once at first composition; later changes reach it only through the snapshotFlow
    // collector below.
    val currentIndex = remember { mutableIntStateOf(selectedIndexProvider()) }
    val dampedDragAnimation = remember { DampedDragAnimation(currentIndex.intValue) }
    val scope = rememberCoroutineScope()
    // Keyed on the remembered animation object, so a single collector runs for the bar's lifetime.
    // snapshotFlow emits the first value at once and then each distinct new value of the provider,
    // so a selection made elsewhere also moves the indicator with an animation.
    LaunchedEffect(dampedDragAnimation) {
        snapshotFlow(selectedIndexProvider).collect {
            // Setting intValue notifies the state's readers; nothing here suspends.
            currentIndex.intValue = it
            dampedDragAnimation.animateToValue(it)
        }
    }
    // Stays 0 until the content Row is first measured, and the indicator is not drawn until then.
    var rowWidth by remember { mutableIntStateOf(0) }
    val shape = RoundedCornerShape(Radius.Pill)
    val colors = MiuixTheme.colorScheme
    // In blur mode the backdrop shows through textureBlur, tinted with surfaceContainer at 0.6
    // alpha. Otherwise the same pill shape is filled with a solid colour.
    val surface = if (enableBlur) {
        Modifier.textureBlur(backdrop, shape, 25f, BlurColors(listOf(BlendColorEntry(colors.surfaceContainer.copy(alpha = 0.6f)))))
    } else {
        Modifier.clip(shape).background(colors.surfaceContainer)
    }
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
        Box(
            Modifier
                .widthIn(max = Size.BarMaxWidth)
                .height(Size.Bar)
                .then(surface)
                .padding(Size.BarInside)
                .pointerInput(destinationsCount, onSelected) {
                    // The pointerInput block restarts when the item count or onSelected changes.
                    // rowWidth is read as state at drag end, so the current measured width is
                    // used. Example with rowWidth 300 and 3 items: itemWidth is 100, and value 1
                    // with offset 70 gives position 170, so 1.7 rounds to target 2. Offset −80
                    // gives 20, which rounds to 0. coerceIn keeps the target within 0..count−1
                    // when the bar is dragged past either end. A cancelled drag only stops the
                    // drag and reports nothing.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val itemWidth = rowWidth / destinationsCount.toFloat()
                            val position = dampedDragAnimation.value * itemWidth + dampedDragAnimation.offset
                            val target = (position / itemWidth).roundToInt().coerceIn(0, destinationsCount - 1)
                            scope.launch {
                                // Launched as a child so the drag offset settles at the same time
                                // as the value animates to the target, rather than one after the
                                // other.
                                launch { dampedDragAnimation.onDragStop() }
                                dampedDragAnimation.animateToValue(target)
                                // Runs only after animateToValue returns; swapping the lines would
                                // report the choice first.
                                onSelected(target)
                            }
                        },
                        onDragCancel = { scope.launch { dampedDragAnimation.onDragStop() } },
                    ) { _, dragAmount -> scope.launch { dampedDragAnimation.onDrag(Offset(dragAmount, 0f)) } }
                },
        ) {
            // Skips the indicator until the row has a width and there is at least one item, which
            // also keeps the division below from dividing by zero.
            if (rowWidth > 0 && destinationsCount > 0) {
                val itemWidth = rowWidth / destinationsCount.toFloat()
                Box(
                    Modifier
                        .graphicsLayer {
                            // Reading the animation inside graphicsLayer moves the layer on each
                            // frame without recomposing. The clamp keeps the highlight inside the
                            // track: with rowWidth 300 and itemWidth 100, value 2 plus offset 40
                            // gives 240, which is drawn at 200.
                            translationX = (dampedDragAnimation.value * itemWidth + dampedDragAnimation.offset)
                                .coerceIn(0f, rowWidth - itemWidth)
                        }
                        .width(with(LocalDensity.current) { itemWidth.toDp() })
                        .height(Size.BarItem)
                        .clip(shape)
                        .background(colors.onSurface.copy(alpha = 0.08f)),
                )
            }
            // Composed after the indicator, so the items draw on top of it. Its measured pixel
            // width is the only source of rowWidth.
            Row(
                Modifier.width(IntrinsicSize.Max).onSizeChanged { rowWidth = it.width },
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}

/** 底栏的一项：平分宽度，竖排图标与文字，整块可点。 */
@Composable
fun RowScope.FloatingBottomBarItem(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // weight(1f) gives every item the same width, which FloatingBottomBar's indicator math
    // assumes. The null indication removes the press ripple, and Role.Tab marks each item as a tab
    // for accessibility services.
    Column(
        modifier
            .weight(1f)
            .height(Size.BarItem)
            .clip(RoundedCornerShape(Radius.Pill))
            .clickable(interactionSource = null, indication = null, role = Role.Tab, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}
