package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reload drops any pending undo; tick bumps so observers see new content.
 */
suspend fun reloadMemoryDetail(
    ctx: Context,
    appid: String,
    msg: MutableState<String>,
    undoable: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    // Memory is read off the main thread; state writes resume on the caller's context.
    val r = withContext(Dispatchers.IO) { readMemory(ctx, appid) }
    msg.value = r.text
    undoable.value = false
    tick.value += 1
}
