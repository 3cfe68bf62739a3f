/*
 * Runs the whitelist on the IO dispatcher, shows its output, rechecks the whitelist state into
 * wlOk, then clears busy and increments tick.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 一键白名单 → 写结果消息，再查一次白名单状态并提示刷新 */
internal suspend fun whitelistAndRefresh(
    ctx: Context, msg: MutableState<String>, wlOk: MutableState<Boolean>,
    busy: MutableState<Boolean>, tick: MutableState<Int>,
) {
    val res = withContext(Dispatchers.IO) { whitelistPackage(ctx) }
    // Blank output still yields a confirmation message.
    msg.value = res.ifBlank { "已执行" }
    wlOk.value = withContext(Dispatchers.IO) { isPackageWhitelisted(ctx) }
    busy.value = false
    tick.value = tick.value + 1
}
