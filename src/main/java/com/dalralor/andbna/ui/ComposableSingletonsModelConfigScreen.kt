package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Icon

object `ComposableSingletons$ModelConfigScreenKt` {
    /**
     * Auto-mirrored arrow flips to point right in right-to-left layouts; size is fixed at 24dp.
     */
    internal var `lambda$460867247`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = PanelColors.onBackground
        )
    }
    internal var `lambda$1408834258`: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }
}
