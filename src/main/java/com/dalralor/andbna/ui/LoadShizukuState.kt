/*
 * Passes the context to ShizukuShell.state and returns its ShizukuState unchanged.
 */
package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.ShizukuShell
import com.dalralor.andbna.local.ShizukuState

suspend fun loadShizukuState(ctx: Context): ShizukuState = ShizukuShell.state(ctx)
