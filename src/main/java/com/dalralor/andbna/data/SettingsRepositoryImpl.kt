package com.dalralor.andbna.data

import android.content.SharedPreferences

/** [SettingsRepository] 存在 `settings` 偏好里（[PrefsWatch] 监听的同一份），键即属性名。 */
class SettingsRepositoryImpl(private val sp: SharedPreferences = PrefsWatch.prefs) : SettingsRepository {
    override var themeMode: Int
        get() = sp.getInt("themeMode", 0)
        set(v) = sp.edit().putInt("themeMode", v).apply()
    override var colorStyle: String
        get() = sp.getString("colorStyle", "TonalSpot") ?: "TonalSpot"
        set(v) = sp.edit().putString("colorStyle", v).apply()
    override var keyColor: Int
        get() = sp.getInt("keyColor", 0)
        set(v) = sp.edit().putInt("keyColor", v).apply()
    override var colorSpec: String
        get() = sp.getString("colorSpec", "SPEC_2021") ?: "SPEC_2021"
        set(v) = sp.edit().putString("colorSpec", v).apply()
    override var enableBlur: Boolean
        get() = sp.getBoolean("enableBlur", false)
        set(v) = sp.edit().putBoolean("enableBlur", v).apply()
    override var uiMode: String
        get() = sp.getString("uiMode", "miuix") ?: "miuix"
        set(v) = sp.edit().putString("uiMode", v).apply()
    override var pageScale: Float
        get() = sp.getFloat("pageScale", 1f)
        set(v) = sp.edit().putFloat("pageScale", v).apply()
    override var enablePredictiveBack: Boolean
        get() = sp.getBoolean("enablePredictiveBack", false)
        set(v) = sp.edit().putBoolean("enablePredictiveBack", v).apply()
    override var enableFloatingBottomBar: Boolean
        get() = sp.getBoolean("enableFloatingBottomBar", false)
        set(v) = sp.edit().putBoolean("enableFloatingBottomBar", v).apply()
    override var enableFloatingBottomBarBlur: Boolean
        get() = sp.getBoolean("enableFloatingBottomBarBlur", false)
        set(v) = sp.edit().putBoolean("enableFloatingBottomBarBlur", v).apply()
    override var miuixMonet: Boolean
        get() = sp.getBoolean("miuixMonet", false)
        set(v) = sp.edit().putBoolean("miuixMonet", v).apply()
    override var checkUpdate: Boolean
        get() = sp.getBoolean("checkUpdate", true)
        set(v) = sp.edit().putBoolean("checkUpdate", v).apply()
}
