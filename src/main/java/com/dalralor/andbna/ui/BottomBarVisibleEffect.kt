/*
 * Shows the bottom bar again once the owning disposable effect is disposed.
 */
package com.dalralor.andbna.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class BottomBarVisibleEffect(
    private val bottomBarVisible: MutableState<Boolean>
) : DisposableEffectResult {
  override fun dispose() {
    // Writes true whatever the prior value, so disposing twice gives the same result.
    bottomBarVisible.value = true
  }
}
