package com.dalralor.andbna.ui

import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back

/**
 * Each lambda here is created once when the object loads and is reused by every caller.
 */
object `ComposableSingletons$ModePickScreenKt` {
    internal var `lambda$_1272250074`: @Composable () -> Unit = {
        Icon(
            imageVector = MiuixIcons.Back,
            contentDescription = "返回",
            tint = PanelColors.onBackground
        )
    }
}
