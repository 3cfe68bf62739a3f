/*
 * Reads and writes string values by key in the app's private SharedPreferences.
 */
package com.dalralor.andbna.ui

import android.content.Context
import android.content.SharedPreferences

object Prefs {

    /**
     * Every key lives in the one private preferences file named andbna_local.
     */
    private fun getPrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("andbna_local", Context.MODE_PRIVATE)

    fun get(ctx: Context, key: String): String {
        // A missing key reads as an empty string, and the elvis operator also covers a null
        // return.
        return getPrefs(ctx).getString(key, "") ?: ""
    }

    // Values are stored trimmed.
    fun put(ctx: Context, key: String, value: String) {
        getPrefs(ctx).edit().putString(key, value.trim()).apply()
    }
}
