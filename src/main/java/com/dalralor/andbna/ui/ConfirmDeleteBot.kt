package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot

/** 确认删除：移除条目 → 刷新 bots */
private suspend fun confirmDeleteBot(
    ctx: Context,
    b: LocalBot,
    bots: MutableState<List<LocalBot>>,
) {
    // Remove and reload share one IO block, so the list already lacks the deleted entry.
    val next = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        BotStore.remove(ctx, b.appid)
        BotStore.load(ctx)
    }
    setBots(bots, next)
}
