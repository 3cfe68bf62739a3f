package com.dalralor.andbna.ui

import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.LocalBot

/**
 * A null bot or a null persona is passed on as an empty persona name.
 */
internal suspend fun fixedRawGreetings(bot: LocalBot?): String =
    BotHost.presetGreetings(presetPersonaName(bot?.persona.orEmpty()))
