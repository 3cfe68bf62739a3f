package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.RootHost

/**
 * 白名单检查：本包是否已在白名单。
 * 阻塞调用·调用方放在 IO 调度器上执行。
 */
fun rootWhitelistCheck(ctx: Context): Boolean = RootHost.isWhitelisted(ctx.packageName)
