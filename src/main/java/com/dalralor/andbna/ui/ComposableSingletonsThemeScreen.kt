package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Icon

object `ComposableSingletons$ThemeScreenKt` {
    /**
     * Shared single instance; the AutoMirrored arrow flips in right-to-left layouts, and its size
     * is fixed at 24 dp.
     */
    internal val `lambda$1782411635`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = PanelColors.onBackground,
        )
    }
}
