package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot

/**
 * Returns every stored bot, enabled or not.
 */
suspend fun loadBots(ctx: Context): List<LocalBot> = BotStore.load(ctx)
