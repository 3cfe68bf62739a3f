package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.ShizukuShell

/**
 * Whitelists this app's own package; the returned shell output may be blank.
 */
suspend fun whitelistPackage(ctx: Context): String = ShizukuShell.whitelist(ctx.packageName)
