/*
 * Supplies two back-arrow icons for the bot-add screen: a Material one drawn with material3 Icon,
 * and a Miuix one drawn with the Miuix Icon.
 */
package com.dalralor.andbna.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import top.yukonga.miuix.kmp.basic.Icon as MiuixIcon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

object ComposableSingletonsBotAddScreen {
    internal var materialBackIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    /**
     * Reads its tint from MiuixTheme.colorScheme when composed, so it follows the current Miuix
     * theme. The material variant passes no tint.
     */
    internal var miuixBackIcon: @Composable (() -> Unit) = {
        MiuixIcon(
            imageVector = MiuixIcons.Back,
            contentDescription = "返回",
            tint = MiuixTheme.colorScheme.onBackground
        )
    }
}
