package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.BotStore

/**
 * Thin wrapper over BotStore.load with no caching or error handling.
 */
private fun LoadBots(ctx: Context) = BotStore.load(ctx)
