/*
 * Binds the user service on the IO dispatcher, waits a fixed 1200 ms, then writes a message based
 * on ShizukuShell.bound, clears busy and increments tick so observers refresh.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.ShizukuShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 连接 UserService，稍等后写结果消息并提示刷新 */
internal suspend fun bindUserServiceAndRefresh(
    ctx: Context, msg: MutableState<String>, busy: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    withContext(Dispatchers.IO) { bindUserService(ctx) }
    // The bound flag is read only after this fixed pause; the bind call's completion is not
    // otherwise awaited.
    delay(1200)
    // When unbound, lastError is shown, or a fixed hint if it is blank.
    msg.value =
        if (ShizukuShell.bound) "UserService 已连上（bound=true）"
        else "UserService 没连上（bound=false）；" +
            (ShizukuShell.lastError.ifBlank { "需 Shizuku v13+ 且已授权" })
    busy.value = false
    tick.value = tick.value + 1
}
