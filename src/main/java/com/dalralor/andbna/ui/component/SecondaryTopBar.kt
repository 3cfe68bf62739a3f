/*
 * Renders a compact top app bar with a title, an optional subtitle and a text-arrow back button
 * that calls onBack; a null subtitle is passed on as an empty string.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.Text

@Composable
fun SecondaryTopBar(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit
) {
    SmallTopAppBar(
        title = title,
        subtitle = subtitle ?: "",
        navigationIcon = {
            IconButton(onClick = onBack) {
                Text("←")
            }
        }
    )
}
