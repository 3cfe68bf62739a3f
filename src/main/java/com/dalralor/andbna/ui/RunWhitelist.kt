/*
 * Runs whitelistPackage on the IO dispatcher, shows its output in msg, then clears busy and bumps
 * tick.
 */
package com.dalralor.andbna.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 跑白名单（Shizuku）并把结果回报在 msg */
suspend fun runWhitelist(ctx: Context, msg: MutableState<String>, busy: MutableState<Boolean>, tick: MutableIntState) {
    val out = withContext(Dispatchers.IO) { whitelistPackage(ctx) }
    // Blank output is shown as the executed notice instead.
    msg.value = out.ifBlank { "已执行" }
    busy.value = false; tick.intValue = tick.intValue + 1
}
