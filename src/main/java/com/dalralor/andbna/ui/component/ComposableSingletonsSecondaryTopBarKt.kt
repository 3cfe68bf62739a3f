package com.dalralor.andbna.ui.component

import androidx.compose.runtime.Composable
import com.dalralor.andbna.ui.PanelColors
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back

internal object `ComposableSingletons$SecondaryTopBarKt` {
  /**
   * Back icon tinted PanelColors.onBackground; screen readers announce its content description.
   */
  private var `_lambda$_969466612`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = MiuixIcons.Back,
      contentDescription = "返回",
      tint = PanelColors.onBackground,
    )
  }

  public fun `getLambda$_969466612$app`(): @Composable () -> Unit = `_lambda$_969466612`
}
