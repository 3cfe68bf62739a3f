// Stand-in for miuix (top.yukonga.miuix.kmp.overlay): the dialog with a summary under its title,
// drawn over the screen in the app's own window (unlike window.WindowDialog): MiuixTheme hosts the
// overlays; a tap on the scrim or back dismisses it.
package top.yukonga.miuix.kmp.overlay

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.window.DialogPanel

private val LocalOverlays = staticCompositionLocalOf<SnapshotStateList<@Composable () -> Unit>?> { null }

/** Draws the overlays shown inside [content] above it; only the outermost host holds them. */
@Composable
internal fun OverlayHost(content: @Composable () -> Unit) {
    if (LocalOverlays.current != null) return content()
    val overlays = remember { mutableStateListOf<@Composable () -> Unit>() }
    CompositionLocalProvider(LocalOverlays provides overlays) {
        Box {
            content()
            overlays.forEach { it() }
        }
    }
}

@Composable
fun OverlayDialog(
    show: Boolean,
    title: String,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    summary: String? = null,
    content: @Composable () -> Unit,
) {
    val overlays = LocalOverlays.current
    if (!show || overlays == null) return
    // The panel is drawn by the host, with the composition locals of the place that shows it.
    val locals = currentCompositionLocalContext
    val panel = rememberUpdatedState<@Composable () -> Unit> {
        CompositionLocalProvider(locals) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(null, null, onClick = onDismissRequest),
                contentAlignment = Alignment.Center,
            ) {
                DialogPanel(title, summary, modifier.padding(horizontal = 12.dp).clickable(null, null) {}, content)
            }
        }
    }
    DisposableEffect(overlays) {
        val entry: @Composable () -> Unit = { panel.value() }
        overlays += entry
        onDispose { overlays -= entry }
    }
    BackHandler(onBack = onDismissRequest)
}
