package com.dalralor.andbna.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import top.yukonga.miuix.kmp.basic.BasicComponent

@Composable
private fun modelPickSheetItem(
    scope: LazyItemScope,
    index: Int,
    items: List<String>,
    current: String,
    onPick: (String) -> Unit,
) {
    val n = items[index]
    // Only an exact match with current gets the summary; remember reuses the callback until onPick
    // or name changes.
    BasicComponent(
        title = n,
        summary = if (n == current) "当前已填" else null,
        onClick = remember(onPick, n) { ModelPickSheetPick(onPick, n) },
    )
}
