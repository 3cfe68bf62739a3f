package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 刷新“当前启用的 bot”文案 + 快照。 */
suspend fun refreshBotsMessage(ctx: Context, msg: MutableState<String>, snapshotRaw: MutableState<String>) {
    // Text is built on Dispatchers.Default; states are written back on the caller's context
    // afterwards.
    val txt = withContext(Dispatchers.Default) { activeBotsText(ctx) }
    msg.value = txt.ifBlank { "没有启用的 bot" }
    pullSnapshot(snapshotRaw)
}
