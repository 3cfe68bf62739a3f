/*
 * Refreshes the status text three times after waits, then clears pending.
 */
package com.dalralor.andbna.ui

import androidx.compose.runtime.MutableState

import com.dalralor.andbna.local.BotHost

import kotlinx.coroutines.delay

/**
 * 状态轮询：隔 400/1200/2500 毫秒各刷新一次状态文字·之后清空 pending。
 */
suspend fun statusTextPoller(status: MutableState<String>, pending: MutableState<String>) {
    // Delays run one after another, so refreshes land about 400, 1600 and 4100 ms after the start.
    for (ms in listOf(400L, 1200L, 2500L)) {
        delay(ms)
        status.value = BotHost.stateText()
    }
    pending.value = ""
}
