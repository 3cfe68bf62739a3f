package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.RootHost

/**
 * 后台读取：root 可用与否 + 本包是否已在白名单（只读）。
 */
fun loadRootState(ctx: Context): Pair<Boolean, Boolean> =
    RootHost.available() to RootHost.isWhitelisted(ctx.packageName)
