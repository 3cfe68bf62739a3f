package com.dalralor.andbna.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$PanelSectionKt` {
  /**
   * Empty RowScope content; using it adds nothing to the row.
   */
  private var `_lambda$_1736825387`: @Composable RowScope.() -> Unit = @Composable { }

  public fun `getLambda$_1736825387$app`(): @Composable RowScope.() -> Unit = `_lambda$_1736825387`
}
