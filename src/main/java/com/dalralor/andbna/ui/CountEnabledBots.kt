/*
 * Loads the stored bots and returns how many have enabled set.
 */
package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.BotStore

suspend fun countEnabledBots(ctx: Context): Int {
    return BotStore.load(ctx).count { it.enabled }
}
