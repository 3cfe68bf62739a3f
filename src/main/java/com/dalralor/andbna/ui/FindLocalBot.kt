/*
 * Finds the stored bot whose appid matches, taking the first match, or null if none matches.
 */
package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot

internal suspend fun findLocalBot(ctx: Context, appid: String): LocalBot? =
    BotStore.load(ctx).firstOrNull { it.appid == appid }
