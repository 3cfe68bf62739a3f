package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * The same MutableState objects reach collectIds, so any writes it makes show up for the caller.
 */
internal suspend fun collectBotIds(
    ctx: Context, appid: String,
    owner: MutableState<String>, groups: MutableState<List<String>>, idMsg: MutableState<String>,
) {
    collectIds(ctx, appid, owner, groups, idMsg)
}
