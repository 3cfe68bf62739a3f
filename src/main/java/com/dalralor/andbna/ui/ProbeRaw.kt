package com.dalralor.andbna.ui

import com.dalralor.andbna.local.BotHost

/** 自检：取内置 bot 的自检原文。 */
fun probeRaw(): String = BotHost.probe()
