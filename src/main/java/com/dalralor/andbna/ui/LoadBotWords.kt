/*
 * Loads the stored words of one bot, chosen by its appid.
 */
package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.WordsStore

internal suspend fun loadBotWords(ctx: Context, appid: String): WordsStore.BotWords =
    WordsStore.loadBot(ctx, appid)
