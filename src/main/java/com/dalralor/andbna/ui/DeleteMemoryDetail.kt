package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.MemoryRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteMemoryDetail(
    ctx: Context,
    appid: String,
    key: String?,
    msg: MutableState<String>,
    undoable: MutableState<Boolean>,
    undoSeq: MutableIntState,
    tick: MutableState<Int>,
) {
    // Key must be non-null here; null throws before any IO.
    val r = withContext(Dispatchers.IO) { MemoryRepo.delete(ctx, appid, key!!) }
    msg.value = r.text
    undoable.value = r.undo
    // Bumped on every delete, even when undo isn't offered.
    undoSeq.intValue += 1
    tick.value += 1
}
