/*
 * Looks up the bot title on the IO dispatcher, then writes it into the given state back on the
 * caller's context.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setBotTitle(ctx: Context, route: Route.MemDetail, botTitle: MutableState<String>) {
    val title = withContext(Dispatchers.IO) { loadBotTitle(ctx, route) }
    botTitle.value = title
}
