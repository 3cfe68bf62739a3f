/*
 * Returns PullBack.statusText for the context and current run mode, unchanged.
 */
package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.PullBack
import com.dalralor.andbna.local.RunMode

suspend fun pullBackStatus(ctx: Context, curMode: RunMode): String = PullBack.statusText(ctx, curMode)
