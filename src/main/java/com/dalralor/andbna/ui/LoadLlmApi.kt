package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.BotStore.llmApi

/**
 * Suspends, so call it from a coroutine; the result type is whatever BotStore.llmApi returns.
 */
internal suspend fun loadLlmApi(ctx: Context) = ctx.llmApi
