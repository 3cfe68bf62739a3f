package com.dalralor.andbna.local

import android.content.Context

/** 「运行中的通知栏提醒」开关（andbna_local.running_notification，默认开）；BotService 按它显示或收起通知。 */
object RunNotification {
    private const val KEY = "running_notification"

    fun enabled(ctx: Context): Boolean =
        ctx.getSharedPreferences("andbna_local", Context.MODE_PRIVATE).getBoolean(KEY, true)

    fun set(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("andbna_local", Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
        BotService.applyNotification(on)
    }
}
