/*
 * Returns the context's stored LLM key each time it is invoked.
 */
package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.BotStore.llmKey

class LlmKeyLoader(private val ctx: Context) {
    operator fun invoke(): String = ctx.llmKey
}
