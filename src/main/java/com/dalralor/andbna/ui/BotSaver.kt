/*
 * Upserts a LocalBot built from the edited Compose state into BotStore, keeping the stored secret
 * and name when those fields are blank; only a bot with inherit off also writes its own LLM
 * settings.
 */
package com.dalralor.andbna.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.local.BotStore.llmApi
import com.dalralor.andbna.local.BotStore.llmKey
import com.dalralor.andbna.local.BotStore.llmModel

class BotSaver(
    private val ctx: Context,
    private val id: String,
    private val secret: MutableState<String>,
    private val persona: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val inherit: MutableState<Boolean>,
    private val llmKey: MutableState<String>,
    private val llmApi: MutableState<String>,
    private val llmModel: MutableState<String>
) {
    fun save() {
        // Null for a bot not yet stored, so a blank secret or name then becomes an empty string.
        val existing = BotStore.load(ctx).firstOrNull { it.appid == id }
        BotStore.upsert(
            ctx,
            LocalBot(
                id,
                // a blank entry keeps the stored secret / name
                secret.value.trim().ifBlank { existing?.secret ?: "" },
                persona.value,
                enabled.value,
                name.value.trim().ifBlank { existing?.name ?: "" },
                inherit.value
            )
        )
        // With inherit on, the context-level LLM values are left as they were.
        if (!inherit.value) {
            ctx.llmKey = llmKey.value
            ctx.llmApi = llmApi.value
            ctx.llmModel = llmModel.value
            // Runs only after all three values are set.
            BotStore.writeLlmJson(ctx)
        }
    }
}
