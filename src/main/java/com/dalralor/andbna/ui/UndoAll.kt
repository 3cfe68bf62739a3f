package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.MemoryRepo

/**
 * Undoes each appid in turn, returning results in input order.
 */
internal suspend fun UndoAll(appids: List<String>, ctx: Context) =
    appids.map {
      MemoryRepo.undo(ctx, it)
    }
