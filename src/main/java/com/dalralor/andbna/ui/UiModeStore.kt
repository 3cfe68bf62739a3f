/*
 * Persists the UI mode under its own key in the same andbna_local file that ThemePrefs uses.
 */
package com.dalralor.andbna.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the app-level UI style in an observable Compose state backed by SharedPreferences. */
object UiModeStore {
    private const val PREFS = "andbna_local"
    private const val KEY = "ui_mode"

    var current by mutableStateOf(UiMode.Miuix)
        private set

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(ctx: Context) {
        // Until init runs, current stays Miuix; any stored value other than "material" also maps
        // to Miuix.
        current = UiMode.fromValue(prefs(ctx).getString(KEY, UiMode.DEFAULT_VALUE).orEmpty())
    }

    /**
     * The state updates first so composition reacts at once, while apply writes to disk
     * asynchronously and leaves ThemePrefs' revision unchanged.
     */
    fun set(ctx: Context, mode: UiMode) {
        current = mode
        prefs(ctx).edit().putString(KEY, mode.value).apply()
    }
}
