package com.dalralor.andbna.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.runtime.Composable

object `ComposableSingletons$ResourceCardKt` {
    /**
     * Info glyph tinted with the muted summary colour.
     */
    internal var `lambda$_630269746`: @Composable () -> Unit = {
        RowIcon(Icons.Rounded.Info, PanelColors.onSurfaceVariantSummary)
    }
}
