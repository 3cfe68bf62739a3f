/*
 * Returns the title of the first bot whose appid matches the route, or else a fixed fallback.
 */
package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.BotStore

suspend fun loadBotTitle(ctx: Context, route: Route.MemDetail): String {
    return BotStore.load(ctx).firstOrNull { it.appid == route.appid }?.title ?: "记忆"
}
