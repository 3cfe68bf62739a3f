package com.dalralor.andbna.ui

import com.dalralor.andbna.local.BotHost

/** 探测 BotHost，返回其状态文本 */
internal suspend fun probeBotHost(): String = BotHost.probe()
