package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot

/** 切换开关：写入存储 → 刷新 bots */
private suspend fun toggleBot(
    ctx: Context,
    b: LocalBot,
    on: Boolean,
    bots: MutableState<List<LocalBot>>,
) {
    // Write and reload share one IO block, so the returned list carries the new flag.
    val next = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        BotStore.setEnabled(ctx, b.appid, on)
        BotStore.load(ctx)
    }
    setBots(bots, next)
}
