/*
 * Stores the run mode under the key "mode" in a private preferences file. When nothing is stored,
 * it picks a first-launch mode by probing for root.
 */
package com.dalralor.andbna.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/** 运行模式持久化 + 首次启动自动选择（root 优先，否则普通）。 */
object ModeStore {
    private const val PREF = "andbna_mode"
    private const val TAG = "AndbnA"
    // 已删除的模块模式的旧存值；读取时按普通模式处理。
    private const val LEGACY_MODULE = "module"

    private fun sp(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun get(ctx: Context): RunMode? = RunMode.of(sp(ctx).getString("mode", null))

    /** 已记住的模式；未记住时按 root 自动决定。 */
    fun initial(ctx: Context): RunMode {
        val saved = sp(ctx).getString("mode", null)
        // The legacy value is mapped to NORMAL but not rewritten, so the warning repeats on every
        // call until set or clear replaces it.
        if (saved == LEGACY_MODULE) {
            Log.w(
                TAG,
                "运行模式存的是 $LEGACY_MODULE：模块模式已删除，按普通模式运行",
            )
            return RunMode.NORMAL
        }
        // An absent or unrecognised value falls through to root probing. The chosen mode is not
        // saved here, so callers must call set to remember it.
        return RunMode.of(saved)
            ?: if (RootHost.hasRoot()) RunMode.ROOT else RunMode.NORMAL
    }

    fun set(ctx: Context, mode: RunMode) {
        sp(ctx).edit().putString("mode", mode.key).apply()
    }

    /** 清除已记住的模式；下次进入将重新探测。 */
    fun clear(ctx: Context) {
        // This wipes the whole preference file, not just the "mode" key.
        sp(ctx).edit().clear().apply()
    }
}
