package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun UndoAndUpdate(
    undoAppids: MutableState<List<String>>,
    ctx: Context,
    msg: MutableState<String>,
    undoable: MutableState<Boolean>,
    tick: MutableIntState,
) {
  // Read once up front so the undo runs on this exact list.
  val appids = undoAppids.value
  val res =
      withContext(Dispatchers.IO) {
        UndoAll(appids, ctx)
      }
  // One text per result, joined by a full-width semicolon; no appids means an empty message.
  msg.value = res.joinToString("；") { it.text }
  undoable.value = false
  undoAppids.value = emptyList()
  tick.intValue = tick.intValue + 1
}
