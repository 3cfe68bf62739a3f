// Stand-in for miuix (top.yukonga.miuix.kmp.utils), written from this project's calls: press
// feedback and the scroll-end / overscroll modifiers.
package top.yukonga.miuix.kmp.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Velocity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

enum class PressFeedbackType { None, Tilt }

/** Tilts the pressed element toward the press point and springs back on release. */
class TiltFeedback {
    internal val rotationX = Animatable(0f)
    internal val rotationY = Animatable(0f)
}

fun Modifier.pressable(interactionSource: InteractionSource, feedback: TiltFeedback, enabled: Boolean = true): Modifier =
    if (!enabled) this else composed {
        val box = remember { FloatArray(2) { 1f } }
        LaunchedEffect(interactionSource, feedback) {
            interactionSource.interactions.collect { i ->
                // The press point, from -1 to 1 on each axis, sets the tilt; release and cancel undo it.
                val (x, y) = if (i is PressInteraction.Press) Offset(
                    (i.pressPosition.x / box[0] * 2f - 1f).coerceIn(-1f, 1f),
                    (i.pressPosition.y / box[1] * 2f - 1f).coerceIn(-1f, 1f),
                ) else Offset.Zero
                if (i is PressInteraction.Press || i is PressInteraction.Release || i is PressInteraction.Cancel) {
                    launch { feedback.rotationX.animateTo(-y * 4f, spring()) }
                    launch { feedback.rotationY.animateTo(x * 4f, spring()) }
                }
            }
        }
        graphicsLayer {
            box[0] = size.width.coerceAtLeast(1f)
            box[1] = size.height.coerceAtLeast(1f)
            rotationX = feedback.rotationX.value
            rotationY = feedback.rotationY.value
            transformOrigin = TransformOrigin.Center
        }
    }

/** A haptic tick when a fling runs into the end of the scrollable content. */
fun Modifier.scrollEndHaptic(): Modifier = composed {
    val haptic = LocalHapticFeedback.current
    nestedScroll(remember(haptic) {
        object : NestedScrollConnection {
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                if (abs(available.y) > 0f) haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                return Velocity.Zero
            }
        }
    })
}

/** Lets a drag past the end pull the content along (at a third of the distance) and springs it back. */
fun Modifier.overScrollVertical(): Modifier = composed {
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val connection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // While pulled out, scrolling back first takes up the overscroll.
                val o = offset.value
                if (o == 0f || source != NestedScrollSource.UserInput || o * available.y >= 0f) return Offset.Zero
                val next = if (abs(available.y / 3f) > abs(o)) 0f else o + available.y / 3f
                scope.launch { offset.snapTo(next) }
                return Offset(0f, (next - o) * 3f)
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput || available.y == 0f) return Offset.Zero
                scope.launch { offset.snapTo(offset.value + available.y / 3f) }
                return Offset(0f, available.y)
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                if (offset.value != 0f) offset.animateTo(0f, spring())
                return Velocity.Zero
            }
        }
    }
    nestedScroll(connection).graphicsLayer { translationY = offset.value }
}
