package com.dalralor.andbna.ui

import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Delete

object `ComposableSingletons$TextsPageKt` {
    /**
     * Built once when the object loads, so every caller receives the same lambda instance.
     */
    internal val `lambda$1261719168`: @Composable () -> Unit = {
        Icon(
            imageVector = MiuixIcons.Delete,
            contentDescription = "删除这个人格",
            tint = PanelColors.error,
        )
    }
}
