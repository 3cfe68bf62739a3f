package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.BotStore

/** 数启用状态的 bot 数 */
internal suspend fun countEnabledBots(ctx: Context): Int =
    BotStore.load(ctx).count { it.enabled }
