package com.dalralor.andbna.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun launchDragStop(offsetAnimation: Animatable<Float, AnimationVector1D>) {
  // A damping ratio of 1 returns to 0 without overshoot and settles within 0.5 of it.
  offsetAnimation.animateTo(
    targetValue = 0f,
    animationSpec = spring(dampingRatio = 1f, stiffness = 300f, visibilityThreshold = 0.5f),
  )
}
