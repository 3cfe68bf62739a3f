package com.dalralor.andbna.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 偏好变更的全局信号。
 *
 * 把 `settings` SharedPreferences 的改动变成 [observed] 计数递增，
 * 让读取它的组合在偏好变化时重组。
 */
object PrefsWatch {
    private var revision by mutableStateOf(0)

    /**
     * Kept in a field because SharedPreferences holds listeners only weakly; an inline lambda
     * could be collected and stop firing.
     */
    private val listener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> revision++ }

    /** 读这个值 ⇒ 订阅偏好信号；偏好一变即 +1。 */
    fun observed(): Int = revision

    /** 被监听的 `settings` 偏好；[install] 之后可用，SettingsRepositoryImpl 读写它。 */
    lateinit var prefs: SharedPreferences
        private set

    /** 挂上 `settings` 偏好的变更监听。 */
    fun install(ctx: Context) {
        // Only "settings" is watched; changes to "andbna_onboard" or "andbna_local" never bump the
        // count.
        prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }
}
