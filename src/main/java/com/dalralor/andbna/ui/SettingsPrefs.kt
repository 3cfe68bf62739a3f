/*
 * Reads and writes string settings in the private "andbna_local" preferences file, passing every
 * access through SecureStore.
 */
package com.dalralor.andbna.ui

import android.content.Context
import android.content.SharedPreferences
import com.dalralor.andbna.local.SecureStore

// Local prefs wrapper backed by SecureStore.
internal object SettingsPrefs {
    /**
     * get and put both open this one file name, so a key written by put is read back by get.
     */
    private fun localPrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("andbna_local", Context.MODE_PRIVATE)
    fun get(ctx: Context, k: String): String =
        SecureStore.get(localPrefs(ctx), k)
    fun put(ctx: Context, k: String, v: String) {
        SecureStore.put(localPrefs(ctx), k, v)
    }
}
