/*
 * Keeps one boolean in the private andbna_onboard preferences: markDone sets it, reset removes it,
 * and required returns its negation.
 */
package com.dalralor.andbna.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 首次启动流程的完成标记。
 *
 * - 未 [done] ⇒ [required] 为 true，需要走首次启动流程；
 * - 走完后调用 [markDone]，之后不再需要；[reset] 清掉标记后重新需要。
 */
object OnboardStore {
    private const val PREF = "andbna_onboard"
    private const val KEY = "onboarded"

    /** 首次启动流程始终可用。 */
    val available: Boolean get() = true

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * A missing key reads as false, so a fresh install or a reset both count as not done.
     */
    fun done(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY, false)

    fun markDone(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY, true).apply()
    }

    /** 清掉标记，下次启动重新走流程。 */
    fun reset(ctx: Context) {
        prefs(ctx).edit().remove(KEY).apply()
    }

    /** 启动时是否需要走首次引导流程：未完成则需要。 */
    fun required(ctx: Context): Boolean = !done(ctx)
}
