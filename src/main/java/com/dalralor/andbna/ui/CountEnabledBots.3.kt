package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.BotStore

/**
 * Reloads the whole store on each call; zero when none are enabled.
 */
suspend fun countEnabledBots(ctx: Context): Int = BotStore.load(ctx).count { it.enabled }
