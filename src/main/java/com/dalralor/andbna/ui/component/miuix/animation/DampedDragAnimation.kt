/*
 * Tracks a bottom-bar indicator with two independent Animatables: a fractional item position that
 * springs to a chosen index, and a horizontal drag offset that follows the finger directly and
 * springs back to zero on release. Every mutator suspends, so calls must run in a coroutine, and
 * the two getters read whatever value is current mid-animation.
 */
package com.dalralor.andbna.ui.component.miuix.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

/**
 * 底栏指示器的位置：[value] 是所在的项（可带小数，动画途中），[offset] 是拖动带出的横向像素偏移，
 * 松手后弹回 0。
 */
class DampedDragAnimation(initialValue: Int) {
    private val valueAnimation = Animatable(initialValue.toFloat())
    private val offsetAnimation: Animatable<Float, AnimationVector1D> = Animatable(0f)

    val value: Float get() = valueAnimation.value
    val offset: Float get() = offsetAnimation.value

    suspend fun animateToValue(value: Int) {
        // A damping ratio of 0.8 is below 1, so the position can overshoot the target index
        // slightly before settling; a new call retargets from the current value.
        valueAnimation.animateTo(value.toFloat(), spring(dampingRatio = 0.8f, stiffness = 400f))
    }

    suspend fun onDrag(delta: Offset) {
        // snapTo jumps with no animation, adding each drag's x delta; y is ignored.
        offsetAnimation.snapTo(offsetAnimation.value + delta.x)
    }

    suspend fun onDragStop() {
        // A damping ratio of 1 returns to 0 without overshoot and settles within 0.5 of it.
        offsetAnimation.animateTo(
            targetValue = 0f,
            animationSpec = spring(dampingRatio = 1f, stiffness = 300f, visibilityThreshold = 0.5f),
        )
    }
}
