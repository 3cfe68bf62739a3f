package com.dalralor.andbna.ui.component

import com.dalralor.andbna.ui.component.miuix.animation.DampedDragAnimation

private suspend fun launchDragGestures(
  dampedDragAnimation: DampedDragAnimation,
  onSelected: (Int) -> Unit,
  it: Int,
) {
  dampedDragAnimation.animateToValue(it)
  // Runs only after animateToValue returns; swapping the lines would report the choice first.
  onSelected(it)
}
