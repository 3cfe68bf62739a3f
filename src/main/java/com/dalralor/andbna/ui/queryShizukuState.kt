package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.ShizukuShell
import com.dalralor.andbna.local.ShizukuState

/** 查询 Shizuku 状态 */
internal suspend fun queryShizukuState(ctx: Context): ShizukuState =
    ShizukuShell.state(ctx)
