package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.BotHost

/** 拉起所有已启用的 bot */
private suspend fun startAllBots(ctx: Context): String =
    BotHost.startAll(ctx)
