// Stand-in for miuix (top.yukonga.miuix.kmp.shader): the runtime shader wrapper the project's blur
// code drives, on android.graphics.RuntimeShader.
package top.yukonga.miuix.kmp.shader

import android.os.Build

/** RenderEffect came with Android 12 (API 31). */
fun isRenderEffectSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

class RuntimeShader(source: String) {
    internal val shader = android.graphics.RuntimeShader(source)

    fun setFloatUniform(name: String, value: Float) = shader.setFloatUniform(name, value)

    fun setFloatUniform(name: String, value1: Float, value2: Float) = shader.setFloatUniform(name, value1, value2)
}

/** The same shader object, so uniforms set later still reach it. */
fun RuntimeShader.asAndroidRuntimeShader(): android.graphics.RuntimeShader = shader
