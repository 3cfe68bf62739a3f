/*
 * Asks ShizukuShell to bind using this app's package name.
 */
package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.ShizukuShell

/** 触发 UserService 连接 */
internal suspend fun bindUserService(ctx: Context) {
    ShizukuShell.bind(ctx.packageName)
}
