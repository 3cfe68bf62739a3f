// Stand-in for miuix (top.yukonga.miuix.kmp.blur), written from this project's calls. A plain
// version: the backdrop layer draws through its onDraw, and textureBlur paints the blend colours
// in its shape (no real blur).
package top.yukonga.miuix.kmp.blur

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import top.yukonga.miuix.kmp.shader.RuntimeShader

interface Backdrop

class LayerBackdrop internal constructor(internal val onDraw: () -> ContentDrawScope.() -> Unit) : Backdrop

@Composable
fun rememberLayerBackdrop(onDraw: ContentDrawScope.() -> Unit): LayerBackdrop {
    val current = rememberUpdatedState(onDraw)
    return remember { LayerBackdrop { current.value } }
}

/** Draws the content the backdrop records through the backdrop's onDraw. */
fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier = drawWithContent { backdrop.onDraw()(this) }

class BlendColorEntry(val color: Color)

class BlurColors(val blendColors: List<BlendColorEntry>)

/**
 * backdrop and blurRadius are ignored here, so the shape only gets the flat blend colours painted
 * over it, whereas miuix's textureBlur blurs what the backdrop recorded by blurRadius before
 * blending.
 */
@Suppress("UNUSED_PARAMETER")
fun Modifier.textureBlur(backdrop: Backdrop, shape: Shape, blurRadius: Float, colors: BlurColors): Modifier =
    clip(shape).drawBehind { colors.blendColors.forEach { drawRect(it.color) } }

/** What the blur effects keep between frames: a scratch slot and the compiled shaders, by key. */
class BackdropEffectScopeImpl {
    var progressiveMaskScratch: Any? = null
    private val shaders = HashMap<String, RuntimeShader>()

    fun obtainRuntimeShader(key: String, source: String): RuntimeShader = shaders.getOrPut(key) { RuntimeShader(source) }
}
