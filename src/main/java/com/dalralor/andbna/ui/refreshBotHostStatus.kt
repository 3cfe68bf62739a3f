/*
 * After a 1.5 s pause, writes BotHost's state text into status and a 150-sized log tail into
 * logText.
 */
package com.dalralor.andbna.ui

import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.BotHost
import kotlinx.coroutines.delay

/** 延迟后读 engine 状态 + log tail */
internal suspend fun refreshBotHostStatus(
    status: MutableState<String>,
    logText: MutableState<String>,
) {
    delay(1500)
    status.value = BotHost.stateText()
    logText.value = BotHost.logTail(150)
}
