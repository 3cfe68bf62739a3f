/*
 * Fetches the preset greetings text for the persona of a given bot.
 */
package com.dalralor.andbna.ui

import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.LocalBot

/**
 * A null bot or a null persona becomes an empty name, and names are trimmed before the lookup.
 */
internal suspend fun fixedRawGreetings(bot: LocalBot?): String =
    BotHost.presetGreetings(presetPersonaName(bot?.persona.orEmpty()))

/** Python 按 persona_name.txt 里的人格名查 _PRESET_GREETINGS，即 bot 的人格名本身。 */
private fun presetPersonaName(persona: String): String = persona.trim()
