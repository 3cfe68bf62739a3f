package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.MemoryRepo

/**
 * Deletes every given key under one appid in a single call.
 */
private suspend fun DeleteKeys(ctx: Context, appid: String, keys: List<String>) =
    MemoryRepo.deleteMany(ctx, appid, keys)
