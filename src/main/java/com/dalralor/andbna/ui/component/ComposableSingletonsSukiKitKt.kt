package com.dalralor.andbna.ui.component

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Both lambdas share one description, so screen readers announce them the same way.
 */
internal object `ComposableSingletons$SukiKitKt` {
  /**
   * The material3 variant passes no tint, so it uses that Icon's default tint.
   */
  private var `_lambda$_535909888`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = PanelIcons.delete,
      contentDescription = "删除所选",
    )
  }

  private var `_lambda$_1930200885`: @Composable () -> Unit = @Composable {
    // Same icon, rendered with the miuix Icon instead of the material3 one
    top.yukonga.miuix.kmp.basic.Icon(
      imageVector = PanelIcons.delete,
      contentDescription = "删除所选",
    )
  }

  public fun `getLambda$_1930200885$app`(): @Composable () -> Unit = `_lambda$_1930200885`

  public fun `getLambda$_535909888$app`(): @Composable () -> Unit = `_lambda$_535909888`
}
