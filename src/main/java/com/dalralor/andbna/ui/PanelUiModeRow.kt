/*
 * Exposes the UiMode entries as labels and positions so a picker row can list them and save a
 * chosen index through UiModeStore.
 */
package com.dalralor.andbna.ui

import android.content.Context

fun uiModeLabels(): List<String> = UiMode.entries.map { it.display }

/**
 * Falls back to position 0 if the mode is not found.
 */
fun uiModeIndex(mode: UiMode): Int = UiMode.entries.indexOf(mode).coerceAtLeast(0)

// Out-of-range indexes are ignored.
fun setUiMode(ctx: Context, index: Int) {
    val uiMode = UiMode.entries.getOrNull(index)
    if (uiMode != null) {
        UiModeStore.set(ctx, uiMode)
    }
}
