package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.BotStore.llmKey

/**
 * Suspends, so call it from a coroutine; the result type is whatever BotStore.llmKey returns.
 */
internal suspend fun loadLlmKey(ctx: Context) = ctx.llmKey
