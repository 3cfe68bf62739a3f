package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.BotHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the IDs the bot has seen (BotHost.idsFor) into the caller's states; idMsg says when none
 * are known yet.
 */
internal suspend fun collectBotIds(
    ctx: Context, appid: String,
    owner: MutableState<String>, groups: MutableState<List<String>>, idMsg: MutableState<String>,
) {
    val ids = withContext(Dispatchers.IO) {
        val o = runCatching { JSONObject(BotHost.idsFor(ctx, appid)) }.getOrDefault(JSONObject())
        val g = o.optJSONArray("groups") ?: JSONArray()
        Ids(o.optString("owner"), (0 until g.length()).map { g.optString(it) })
    }
    owner.value = ids.owner
    groups.value = ids.groups
    idMsg.value = if (ids.owner.isBlank() && ids.groups.isEmpty()) "还没认识：收到过消息后才知道号码" else ""
}
