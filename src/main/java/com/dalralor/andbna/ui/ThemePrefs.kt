/*
 * Stores string settings in the private andbna_local preferences file and bumps a Compose state
 * counter on each write, so composables that call observed() recompose.
 */
package com.dalralor.andbna.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ThemePrefs {
    private var revision by mutableStateOf(0)

    fun observed(): Int = revision

    fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("andbna_local", Context.MODE_PRIVATE)

    fun get(ctx: Context, k: String, d: String = ""): String =
        sp(ctx).getString(k, d).orEmpty()

    /**
     * Booleans are stored as "1"/"0"; any other stored value reads as false, and d applies only
     * when the key is absent.
     */
    fun flag(ctx: Context, k: String, d: Boolean = true): Boolean =
        get(ctx, k, if (d) "1" else "0") == "1"

    fun putFlag(ctx: Context, k: String, on: Boolean) = put(ctx, k, if (on) "1" else "0")

    fun put(ctx: Context, k: String, v: String) {
        sp(ctx).edit().putString(k, v).apply()
        revision++
    }
}
