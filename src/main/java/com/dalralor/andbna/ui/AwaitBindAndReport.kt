/*
 * Binds the Shizuku UserService on the IO dispatcher, waits a fixed time, then reports
 * ShizukuShell.bound in msg, clears busy and bumps tick.
 */
package com.dalralor.andbna.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dalralor.andbna.local.ShizukuShell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 触发 Shizuku UserService 绑定 → 等 1.2s → 报告 bound/未绑的诊断 */
suspend fun awaitBindAndReport(ctx: Context, msg: MutableState<String>, busy: MutableState<Boolean>, tick: MutableIntState) {
    withContext(Dispatchers.IO) { bindUserService(ctx) }
    // bound is read only after this fixed 1.2 second wait, not from any bind callback.
    delay(1200)
    msg.value = if (ShizukuShell.bound) "UserService 已连上（bound=true）"
               else "UserService 没连上（bound=false）；" +
                    ShizukuShell.lastError.ifBlank { "需 Shizuku v13+ 且已授权" }
    busy.value = false; tick.intValue = tick.intValue + 1
}
