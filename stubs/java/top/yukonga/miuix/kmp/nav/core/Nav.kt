// Stand-in for miuix (top.yukonga.miuix.kmp.nav.core), written from this project's calls: a back
// stack of keys and a NavDisplay that shows the top entry, pops on back and on a swipe to the end.
package top.yukonga.miuix.kmp.nav.core

import android.os.Build
import android.view.RoundedCorner
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.nav.transition.NavSwipeDirection
import top.yukonga.miuix.kmp.nav.transition.NavTransition

interface NavKey

fun navBackStackOf(vararg keys: NavKey): SnapshotStateList<NavKey> = keys.toList().toMutableStateList()

class NavEntry<T : Any>(
    val key: T,
    val contentKey: Any,
    val metadata: Map<String, Any?>,
    val content: @Composable (T) -> Unit,
) {
    @Composable
    internal fun Content() = content(key)
}

private const val TRANSITION = "top.yukonga.miuix.kmp.nav.transition"
private const val SWIPE = "top.yukonga.miuix.kmp.nav.swipeDismiss"

class NavEntryBuilder internal constructor() {
    @PublishedApi
    internal val factories = ArrayList<Pair<Class<*>, (NavKey) -> NavEntry<*>>>()

    /** Entries are built like the project's *NavEntryFactory classes: the key is the content key. */
    inline fun <reified T : NavKey> entry(swipeDirection: NavSwipeDirection? = null, noinline content: @Composable (T) -> Unit) {
        factories += T::class.java to { key ->
            NavEntry(key as T, key, if (swipeDirection != null) mapOf("top.yukonga.miuix.kmp.nav.swipeDismiss" to swipeDirection) else emptyMap(), content)
        }
    }
}

class NavDisplayEffects(val predictiveBackEdgeCornerRadius: Dp = 0.dp)

/** The screen's corner radius, which a page being swiped away takes on. */
@Composable
fun rememberNavSystemCornerRadius(): Dp {
    val view = LocalView.current
    val density = LocalDensity.current
    return remember(view, density) {
        val px = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.rootWindowInsets?.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)?.radius ?: 0
        } else 0
        with(density) { px.toDp() }
    }
}

@Composable
fun NavDisplay(
    backStack: List<NavKey>,
    onBack: () -> Unit,
    display: NavDisplayEffects = NavDisplayEffects(),
    builder: NavEntryBuilder.() -> Unit,
) {
    val factories = NavEntryBuilder().apply(builder).factories
    val top = backStack.lastOrNull() ?: return
    val entry = factories.first { it.first.isInstance(top) }.second(top)
    // System back goes through a plain BackHandler here, so the page is popped at once with no
    // predictive-back preview. Miuix's NavDisplay follows the back gesture, and
    // predictiveBackEdgeCornerRadius is meant for that. In this stub the radius only rounds a page
    // dragged away by hand.
    BackHandler(enabled = backStack.size > 1, onBack = onBack)

    // Saved state lives as long as its key is on the stack.
    val holder = rememberSaveableStateHolder()
    val known = remember { HashSet<String>() }
    val live = backStack.map { it.toString() }.toSet()
    SideEffect {
        (known - live).forEach(holder::removeState)
        known.retainAll(live)
        known.addAll(live)
    }
    // A bigger stack than last time means a push: the new page comes in from the end.
    val lastSize = remember { intArrayOf(backStack.size) }
    val push = backStack.size >= lastSize[0]
    SideEffect { lastSize[0] = backStack.size }

    AnimatedContent(
        targetState = entry,
        contentKey = { it.contentKey },
        transitionSpec = {
            (targetState.metadata[TRANSITION] as? NavTransition)?.let { it.enter togetherWith it.exit }
                ?: if (push) slideInHorizontally { it } togetherWith slideOutHorizontally { -it / 4 }
                else slideInHorizontally { -it / 4 } togetherWith slideOutHorizontally { it }
        },
        label = "NavDisplay",
    ) { e ->
        holder.SaveableStateProvider(e.contentKey.toString()) {
            val swipe = e.metadata[SWIPE] != NavSwipeDirection.None && backStack.size > 1
            val offset = remember { Animatable(0f) }
            val scope = rememberCoroutineScope()
            val width = remember { floatArrayOf(1f) }
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        width[0] = size.width
                        translationX = offset.value
                        clip = offset.value > 0f
                        shape = if (offset.value > 0f) RoundedCornerShape(display.predictiveBackEdgeCornerRadius) else RectangleShape
                    }
                    .draggable(
                        rememberDraggableState { dx -> scope.launch { offset.snapTo((offset.value + dx).coerceAtLeast(0f)) } },
                        Orientation.Horizontal,
                        enabled = swipe,
                        // Past a third of the width the page goes; short of it, it springs back.
                        onDragStopped = { if (offset.value > width[0] / 3f) onBack() else offset.animateTo(0f) },
                    )
            ) { e.Content() }
        }
    }
}
