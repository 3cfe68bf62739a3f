/*
 * Reads the svc_started_at pref as a Long, giving 0 when missing or non-numeric.
 */
package com.dalralor.andbna.ui

import android.content.Context

suspend fun serviceStartedAt(ctx: Context): Long = Prefs.get(ctx, "svc_started_at")?.toLongOrNull() ?: 0L
