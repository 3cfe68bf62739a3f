/*
 * Writes the whitelist entry on IO, shows the command output, re-reads whitelist status on IO,
 * then clears busy.
 */
package com.dalralor.andbna.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 加白名单：IO 上执行写入并显示输出·再查白名单状态·最后清 busy。
 */
suspend fun rootWhitelistRefresh(ctx: Context, msg: MutableState<String>, wlOk: MutableState<Boolean>, busy: MutableState<Boolean>) {
    val res = withContext(Dispatchers.IO) { rootWhitelistAction(ctx) }
    msg.value = res.out
    // Status is read back rather than inferred from the write result.
    wlOk.value = withContext(Dispatchers.IO) { rootWhitelistCheck(ctx) }
    busy.value = false
}
