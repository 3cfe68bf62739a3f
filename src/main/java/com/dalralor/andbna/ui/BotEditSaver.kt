/*
 * Applies a bot's edited settings to several stores in turn, then restarts that one bot only if
 * its persona or greeting slots changed. The bot record is read and updated first, so its old
 * persona is still known when restart reasons are built. LLM fields, persona assets, aliases and
 * greeting settings are then written one after another.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.local.PersonaAssets
import com.dalralor.andbna.local.WordsStore
import java.io.File
import com.dalralor.andbna.local.BotStore.llmApi
import com.dalralor.andbna.local.BotStore.llmKey
import com.dalralor.andbna.local.BotStore.llmModel

/** 保存编辑：逐项写入，记住最后一项失败 + 时段是否变动，再算出提示文案。 */
internal fun saveBotEdits(
    ctx: Context, appid: String,
    normalized: List<GreetSlot>,
    secret: MutableState<String>, persona: MutableState<String>,
    enabled: MutableState<Boolean>, name: MutableState<String>,
    inherit: MutableState<Boolean>,
    llmKey: MutableState<String>, llmApi: MutableState<String>, llmModel: MutableState<String>,
    aliasMaster: MutableState<String>, aliasOthers: MutableState<String>,
    greetOn: MutableState<Boolean>, greetOwner: MutableState<Boolean>,
    greetGroups: MutableState<Boolean>, preset: MutableState<Boolean>,
    slotsBaseline: MutableState<List<GreetSlot>>,
): SavedNote {
    val bots = BotStore.load(ctx)
    val idx = bots.indexOfFirst { it.appid == appid }
    // old is taken before the upsert. If appid is not found, nothing is upserted and old stays
    // null, so a persona change alone never triggers a restart.
    val old: LocalBot? = if (idx >= 0) bots[idx] else null
    if (idx >= 0) {
        val cur = bots[idx]
        // A blank secret keeps the stored one.
        BotStore.upsert(ctx, cur.copy(
            secret = secret.value.trim().ifBlank { cur.secret },
            persona = persona.value,
            enabled = enabled.value,
            name = name.value.trim(),
            useGlobalLlm = inherit.value))
    }
    // The context-level LLM properties and their JSON are written only when the bot does not
    // inherit the global LLM.
    if (!inherit.value) {
        ctx.llmKey = llmKey.value
        ctx.llmApi = llmApi.value
        ctx.llmModel = llmModel.value
        BotStore.writeLlmJson(ctx)
    }
    if (persona.value.isNotBlank()) {
        PersonaAssets.writeTo(ctx, persona.value, File(BotHost.dataDir(ctx), appid))
    }
    // Each later failure overwrites the earlier one. If aliases and slots both fail, the note
    // shows only the slot message.
    var failed = ""
    if (!WordsStore.saveBotAliases(ctx, appid, aliasMaster.value, aliasOthers.value)) {
        failed = "称呼没写进 phrases.json"
    }
    if (!WordsStore.saveBotEnabled(ctx, appid, greetOn.value)) {
        failed = "启用开关没写进 greetings.json"
    }
    if (!WordsStore.saveBotTargets(ctx, appid, greetOwner.value, greetGroups.value)) {
        failed = "发到哪里没写进 greetings.json"
    }
    val toSave = normalized.map { it.toWordsSlot() }
    // When preset is on, only slot times are saved through saveBotSlotTimes.
    val saved = if (preset.value) WordsStore.saveBotSlotTimes(ctx, appid, toSave)
                else WordsStore.saveBotSlots(ctx, appid, toSave)
    if (!saved) failed = "时段没写进 greetings.json"
    val base = slotsBaseline.value
    val changed = normalized != base
    val reasons = ArrayList<String>()
    if (old != null && old.persona != persona.value) reasons.add("人格变更")
    if (changed) reasons.add("问候时段变更")
    // If both reasons apply, the joined text is "人格变更、问候时段变更". With no reasons, restart is the
    // empty string.
    val restart = if (reasons.isNotEmpty())
        BotHost.restartOne(ctx, appid, reasons.joinToString("、")) else ""
    return SavedNote(restart, failed, changed)
}
