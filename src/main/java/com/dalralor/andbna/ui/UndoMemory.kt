package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.MemoryRepo

/**
 * Single-appid counterpart of UndoAll, returning MemoryRepo.undo's result unchanged.
 */
private suspend fun UndoMemory(ctx: Context, appid: String) = MemoryRepo.undo(ctx, appid)
