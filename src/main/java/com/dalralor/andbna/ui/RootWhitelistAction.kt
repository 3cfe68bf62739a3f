package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.RootHost

/**
 * 「加白名单」：用 root 把本包写入白名单。
 * 阻塞调用·调用方放在 IO 调度器上执行。
 */
fun rootWhitelistAction(ctx: Context): RootHost.Result = RootHost.whitelist(ctx.packageName)
