package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.ShizukuShell

/** 把自身包加入白名单，返回执行输出 */
internal suspend fun whitelistPackage(ctx: Context): String =
    ShizukuShell.whitelist(ctx.packageName)
