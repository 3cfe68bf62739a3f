package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.MemoryRepo

/**
 * Deletes each appid's keys in turn, pairing appid with its result.
 */
private suspend fun DeleteSelected(groups: Map<String, List<String>>, ctx: Context) =
    groups.map { (appid, keys) ->
      appid to MemoryRepo.deleteMany(ctx, appid, keys)
    }
