/*
 * Wraps Android RenderEffect APIs for the blur code: chaining, runtime-shader effects, and a
 * progressive blur whose sigma changes along a gradient axis. progressiveStackEffect draws up to
 * five layers over the same source. Each layer is blurred at its own sigma and weighted by a mask
 * computed from the pixel's projection on the axis, and the layers are blended SRC_OVER. The masks
 * depend only on the gradient parameters and are cached in the scope's progressiveMaskScratch, so
 * repeated calls with unchanged geometry rebuild only the blur effects.
 */
package top.yukonga.miuix.kmp.blur.internal

import android.graphics.BlendMode
import android.graphics.Shader

import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect

import top.yukonga.miuix.kmp.blur.BackdropEffectScopeImpl
import top.yukonga.miuix.kmp.shader.RuntimeShader
import top.yukonga.miuix.kmp.shader.asAndroidRuntimeShader

/**
 * Android applies the second argument first, so the receiver runs before other; a null receiver
 * yields other alone.
 */
internal fun RenderEffect?.chain(other: RenderEffect): RenderEffect =
    if (this != null) android.graphics.RenderEffect.createChainEffect(other.asAndroidRenderEffect(), this.asAndroidRenderEffect()).asComposeRenderEffect() else other

/**
 * The rendered content is bound to the shader uniform named uniformShaderName, which the shader
 * samples as its input.
 */
internal fun runtimeShaderEffect(runtimeShader: RuntimeShader, uniformShaderName: String): RenderEffect =
    android.graphics.RenderEffect.createRuntimeShaderEffect(runtimeShader.asAndroidRuntimeShader(), uniformShaderName).asComposeRenderEffect()

// sigma → 模糊半径，下限截到 0
private fun sigmaToBlurRadius(sigma: Float): Float = ((sigma - 0.5f) / 0.57735f).coerceAtLeast(0f)

/**
 * The NaN fields never compare equal, so the first call always builds the lateinit masks before
 * they are read.
 */
private class ProgressiveMaskCache {
    // level2 weights the sigma1 layer and level1 the sigma0 layer, so the names follow mask
    // levels, not sigma indices.
    lateinit var level2: android.graphics.RenderEffect
    lateinit var level1: android.graphics.RenderEffect
    // ramp weights the postEffect tail, and sharp weights the unblurred top layer.
    lateinit var ramp: android.graphics.RenderEffect
    lateinit var sharp: android.graphics.RenderEffect
    // Created the first time a blurred base layer is needed, and never reset by a mask rebuild.
    var unpremul: android.graphics.RenderEffect? = null
    // These hold the gradient parameters the masks were last built with and are compared with !=
    // on each call.
    var ax = Float.NaN
    var ay = Float.NaN
    var projFull = Float.NaN
    var projZero = Float.NaN
    var curve = Float.NaN
}

// 宽层 → level2 → level1 → 可选 sharp → 可选尾部 ramp，逐层 SRC_OVER 叠加。
internal fun progressiveStackEffect(
    scope: BackdropEffectScopeImpl,
    sigma0X: Float, sigma0Y: Float,
    sigma1X: Float, sigma1Y: Float,
    sigma2X: Float, sigma2Y: Float,
    ax: Float, ay: Float, projFull: Float, projZero: Float, curve: Float,
    preEffect: RenderEffect?,
    postEffect: RenderEffect?,
    nativeSharpEnd: Boolean,
): RenderEffect {
    // Kept on the scope so later calls reuse the masks.
    val cache = (scope.progressiveMaskScratch as? ProgressiveMaskCache) ?: ProgressiveMaskCache().also { scope.progressiveMaskScratch = it }
    // Masks are rebuilt only when a gradient parameter changes.
    if (cache.ax != ax || cache.ay != ay || cache.projFull != projFull || cache.projZero != projZero || cache.curve != curve) {
        // raw runs from 0 at projFull to 1 at projZero, is smoothstepped, then raised to in_curve.
        // The weight clamp(level - raw * slope) is smoothstepped again and scales the
        // unpremultiplied colour.
        val levelShader = scope.obtainRuntimeShader(
            "ProgLevelMask",
            """
    uniform shader child;
    uniform float2 in_gradAxis;
    uniform float2 in_gradBand;
    uniform float in_curve;
    uniform float in_level;
    uniform float in_slope;

    half4 main(float2 xy) {
        float p = dot(xy, in_gradAxis);
        float raw = clamp((p - in_gradBand.x) / (in_gradBand.y - in_gradBand.x), 0.0, 1.0);
        raw = pow(raw * raw * (3.0 - 2.0 * raw), in_curve);
        float w = clamp(in_level - raw * in_slope, 0.0, 1.0);
        w = w * w * (3.0 - 2.0 * w);
        half4 c = child.eval(xy);
        if (c.a > 0.0039) {
            c = half4(c.rgb / c.a, 1.0);
        }
        return c * half(w);
    }
"""
        )
        // Axis, band and curve are the same for all four masks, so they are set once before the
        // bandMask calls.
        levelShader.setFloatUniform("in_gradAxis", ax, ay)
        levelShader.setFloatUniform("in_gradBand", projFull, projZero)
        levelShader.setFloatUniform("in_curve", curve)
        // One Android shader object backs all four mask effects.
        val androidLevelShader = levelShader.asAndroidRuntimeShader()

        // The weight before its final smoothing is level minus shaped raw times slope, clamped to
        // 0..1. Example: level2 (2, 3) at a shaped raw of 0.5 gives 2 - 1.5 = 0.5, and smoothstep
        // keeps it at 0.5.
        fun bandMask(level: Float, slope: Float): android.graphics.RenderEffect {
            levelShader.setFloatUniform("in_level", level)
            levelShader.setFloatUniform("in_slope", slope)
            return android.graphics.RenderEffect.createRuntimeShaderEffect(androidLevelShader, "child")
        }

        // Before smoothing, level2 is 1 up to raw 1/3 and 0 from 2/3. level1 falls from 1 at 0 to
        // 0 at 1/3. ramp falls linearly across the band. sharp is 0 up to 2/3 and reaches 1 at raw
        // 1.
        cache.level2 = bandMask(2f, 3f)
        cache.level1 = bandMask(1f, 3f)
        cache.ramp = bandMask(1f, 1f)
        // A negative level and slope reverse the direction: at raw 0.8, sharp gives -2 + 2.4 =
        // 0.4, which smoothsteps to about 0.35.
        cache.sharp = bandMask(-2f, -3f)
        // The parameters are recorded only after all four masks exist, so the next call with equal
        // values skips the rebuild.
        cache.ax = ax
        cache.ay = ay
        cache.projFull = projFull
        cache.projZero = projZero
        cache.curve = curve
    }

    // Converted once and shared by every layer, so each blur starts from the same pre-processed
    // source.
    val pre = preEffect?.asAndroidRenderEffect()

    // 两轴半径都为 0 时不模糊，直接返回 pre
    fun blurred(sx: Float, sy: Float): android.graphics.RenderEffect? {
        // Each axis gets its own radius; a sigma of 0.5 or less yields radius 0 on that axis.
        val bx = sigmaToBlurRadius(sx)
        val by = sigmaToBlurRadius(sy)
        if (bx <= 0f && by <= 0f) return pre
        return if (pre == null) {
            // CLAMP extends the edge pixels, so blur near the bounds does not pull in
            // transparency.
            android.graphics.RenderEffect.createBlurEffect(bx, by, Shader.TileMode.CLAMP)
        } else {
            // With pre as input, the blur acts on pre's output rather than on the raw content.
            android.graphics.RenderEffect.createBlurEffect(bx, by, pre, Shader.TileMode.CLAMP)
        }
    }

    // The base layer uses sigma2, the blur that remains at the projZero end, where both level
    // masks reach 0.
    val wide = blurred(sigma2X, sigma2Y)

    // 无任何效果时用空偏移占位；真正做了模糊时先反预乘（unpremul 着色器按需创建并缓存）
    val wideStack = if (wide == null) {
        // With no blur and no pre, a zero offset gives a layer to blend onto.
        android.graphics.RenderEffect.createOffsetEffect(0f, 0f)
    } else if (wide === pre) {
        // An identity match means blurred() returned pre because both radii were 0, so the
        // unpremultiply step is not added.
        wide
    } else {
        // This effect does not depend on the gradient, so it is built once and survives mask
        // rebuilds.
        val unpremul = cache.unpremul ?: android.graphics.RenderEffect
            .createRuntimeShaderEffect(
                scope.obtainRuntimeShader(
                    "ProgUnpremul",
                    """
    uniform shader child;

    half4 main(float2 xy) {
        half4 c = child.eval(xy);
        if (c.a > 0.0039) {
            return half4(c.rgb / c.a, 1.0);
        }
        return c;
    }
"""
                ).asAndroidRuntimeShader(),
                "child"
            ).also { cache.unpremul = it }
        // wide runs first and unpremul second, so the base, like the masked layers, has alpha 1
        // wherever the source alpha passes the shader's threshold.
        android.graphics.RenderEffect.createChainEffect(unpremul, wide)
    }
    // The sigma2 blur is the base, and each later layer wins where its mask is opaque.
    var result = android.graphics.RenderEffect.createBlendModeEffect(
        wideStack,
        maskedLevel(pre, sigma1X, sigma1Y, cache.level2),
        BlendMode.SRC_OVER,
    )
    // level1 is blended after level2, so sigma0 content is on top near projFull. At raw 0 both
    // masks are 1, and sigma0 fully covers the lower layers there.
    result = android.graphics.RenderEffect.createBlendModeEffect(
        result,
        maskedLevel(pre, sigma0X, sigma0Y, cache.level1),
        BlendMode.SRC_OVER,
    )
    // nativeSharpEnd 时在最上方叠加 sharp 蒙版层（有 pre 时先经过 pre）
    if (nativeSharpEnd) {
        // Unblurred content covers the last third of the band.
        val sharpStack = if (pre == null) cache.sharp else
            android.graphics.RenderEffect.createChainEffect(cache.sharp, pre)
        // sharp is 0 until raw 2/3, so this layer touches only the far part of the band. When pre
        // exists, the content there is pre's output with no blur.
        result = android.graphics.RenderEffect.createBlendModeEffect(result, sharpStack, BlendMode.SRC_OVER)
    }
    // 有 postEffect 时，把经 postEffect 处理后的结果用 ramp 蒙版叠加到最上方
    if (postEffect != null) {
        // The result passes through postEffect, then the ramp mask fades it toward projZero.
        val tail = android.graphics.RenderEffect.createChainEffect(
            cache.ramp,
            android.graphics.RenderEffect.createChainEffect(postEffect.asAndroidRenderEffect(), result),
        )
        // tail is built from result itself, so postEffect applies to the whole stack before ramp
        // weights it; where ramp is 1 the processed stack fully covers the plain one.
        result = android.graphics.RenderEffect.createBlendModeEffect(result, tail, BlendMode.SRC_OVER)
    }
    // Only the Android objects are converted here; the masks and unpremul stay in the cache for
    // the next call.
    return result.asComposeRenderEffect()
}

// 按 sigma 模糊 pre 后再套上对应层级的蒙版；无模糊时蒙版直接作用于 pre（或原始内容）
private fun maskedLevel(
    pre: android.graphics.RenderEffect?,
    sx: Float,
    sy: Float,
    levelEffect: android.graphics.RenderEffect,
): android.graphics.RenderEffect {
    // Blur runs before the mask, so the band edges are not blurred.
    val bx = sigmaToBlurRadius(sx)
    val by = sigmaToBlurRadius(sy)
    if (bx <= 0f && by <= 0f) {
        return if (pre == null) levelEffect else android.graphics.RenderEffect.createChainEffect(levelEffect, pre)
    }
    val src = if (pre == null) {
        android.graphics.RenderEffect.createBlurEffect(bx, by, Shader.TileMode.CLAMP)
    } else {
        android.graphics.RenderEffect.createBlurEffect(bx, by, pre, Shader.TileMode.CLAMP)
    }
    // The mask is the outer effect, so its shader reads the blurred pixels as child and
    // unpremultiplies them before weighting.
    return android.graphics.RenderEffect.createChainEffect(levelEffect, src)
}
