package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.ShizukuShell

/** 查询自身包是否已在白名单 */
internal suspend fun isPackageWhitelisted(ctx: Context): Boolean =
    ShizukuShell.isWhitelisted(ctx.packageName)
