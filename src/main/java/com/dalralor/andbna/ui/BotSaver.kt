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
    private val secretDelegate: MutableState<String>,
    private val personaDelegate: MutableState<String>,
    private val enabledDelegate: MutableState<Boolean>,
    private val nameDelegate: MutableState<String>,
    private val inheritDelegate: MutableState<Boolean>,
    private val llmKeyDelegate: MutableState<String>,
    private val llmApiDelegate: MutableState<String>,
    private val llmModelDelegate: MutableState<String>
) {
    fun save() {
        // existing is null for a new id, so a blank secret or name is then stored as empty.
        val existing = BotStore.load(ctx).firstOrNull { it.appid == id }
        BotStore.upsert(
            ctx,
            LocalBot(
                id,
                // a blank entry keeps the stored secret / name
                secretDelegate.value.trim().ifBlank { existing?.secret ?: "" },
                personaDelegate.value,
                enabledDelegate.value,
                nameDelegate.value.trim().ifBlank { existing?.name ?: "" },
                inheritDelegate.value
            )
        )
        // llm settings are written only when the bot does not inherit them; writeLlmJson comes
        // after all three setters so it follows the new key, api and model.
        if (!inheritDelegate.value) {
            ctx.llmKey = llmKeyDelegate.value
            ctx.llmApi = llmApiDelegate.value
            ctx.llmModel = llmModelDelegate.value
            BotStore.writeLlmJson(ctx)
        }
    }
}
