package com.dalralor.andbna.ui.component

import androidx.compose.runtime.Composable
import com.dalralor.andbna.ui.PanelColors
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Delete

/**
 * One delete-icon lambda held for the whole process, so every caller gets the same instance.
 */
internal object `ComposableSingletons$BotFormPartsKt` {
  private var `lambda$354437357`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = MiuixIcons.Delete,
      contentDescription = "删除这个自定义人格",
      tint = PanelColors.error,
    )
  }

  public fun `getLambda$354437357$app`(): @Composable () -> Unit = `lambda$354437357`
}
