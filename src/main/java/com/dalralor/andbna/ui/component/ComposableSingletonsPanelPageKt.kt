package com.dalralor.andbna.ui.component

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object `ComposableSingletons$PanelPageKt` {
  /**
   * Empty content slot; passing it draws nothing.
   */
  private var `_lambda$_451602737`: @Composable () -> Unit = @Composable { }

  /**
   * Top gap of PanelTokens.pageTop height, typed for LazyItemScope so it can be a list item.
   */
  private var `lambda$1470856775`: @Composable LazyItemScope.() -> Unit = @Composable {
      Spacer(Modifier.height(PanelTokens.pageTop))
    }

  public fun `getLambda$_451602737$app`(): @Composable () -> Unit = `_lambda$_451602737`

  public fun `getLambda$1470856775$app`(): @Composable LazyItemScope.() -> Unit = `lambda$1470856775`
}
