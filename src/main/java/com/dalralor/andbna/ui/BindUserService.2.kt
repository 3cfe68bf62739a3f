package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.ShizukuShell

/**
 * Binds for this app's own package name, not a caller-chosen one.
 */
suspend fun bindUserService(ctx: Context) { ShizukuShell.bind(ctx.packageName) }
