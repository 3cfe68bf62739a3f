/*
 * Gives UI code a suspending call that loads stored bots.
 */
package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot

/**
 * Callers need a coroutine; BotStore.load's list is returned unchanged.
 */
suspend fun loadBots(ctx: Context): List<LocalBot> = BotStore.load(ctx)
