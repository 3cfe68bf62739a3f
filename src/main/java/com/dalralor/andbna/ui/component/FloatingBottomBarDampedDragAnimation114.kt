package com.dalralor.andbna.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

private suspend fun onDrag(offsetAnimation: Animatable<Float, AnimationVector1D>, it: Offset) {
  // snapTo jumps with no animation, adding each drag's x delta; y is ignored.
  offsetAnimation.snapTo(offsetAnimation.value + it.x)
}
