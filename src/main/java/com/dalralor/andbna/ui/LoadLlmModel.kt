package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.BotStore.llmModel

/**
 * Suspends, so call it from a coroutine; the result type is whatever BotStore.llmModel returns.
 */
internal suspend fun loadLlmModel(ctx: Context) = ctx.llmModel
