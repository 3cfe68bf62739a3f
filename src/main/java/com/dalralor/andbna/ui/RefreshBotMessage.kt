package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.BotHost

/** 刷新：拉起所有已启用的 bot，并把结果写到 msg + refresh snapshot */
private suspend fun refreshBotMessage(
    ctx: Context,
    msg: MutableState<String>,
    snapshotRaw: MutableState<String>,
) {
    val status = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
        BotHost.startAll(ctx)
    }
    // A blank status gets fixed fallback text; the snapshot is pulled only after startAll returns.
    setMsg(msg, status.ifBlank { "没有启用的 bot" })
    pullSnapshot(snapshotRaw)
}
