package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.MemoryRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearMemoryDetail(
    ctx: Context,
    appid: String,
    msg: MutableState<String>,
    undoable: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    msg.value = withContext(Dispatchers.IO) { MemoryRepo.clear(ctx, appid).text }
    // Clearing never offers undo, unlike a single delete.
    undoable.value = false
    tick.value += 1
}
