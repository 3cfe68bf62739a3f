/*
 * Maps the stored integer theme mode to ColorMode and reads the settings the theme needs.
 * ColorMode encodes Monet as an offset of 3 over the plain modes, and its flags and Monet
 * conversions are plain arithmetic on that value. getAppSettings wraps the stored preferences in a
 * repository and parses the mode through fromValue, so an unknown stored number becomes System.
 */
package com.dalralor.andbna.ui.theme

import android.content.Context
import com.dalralor.andbna.data.SettingsRepositoryImpl

/**
 * 主题模式（存为 themeMode）：0 跟随系统、1 浅色、2 深色；Monet 模式在其上 +3。
 */
enum class ColorMode(val value: Int) {
    System(0),
    Light(1),
    Dark(2),
    MonetSystem(3),
    MonetLight(4),
    MonetDark(5);

    val isMonet: Boolean get() = value >= 3
    val isDark: Boolean get() = this == Dark || this == MonetDark
    val isSystem: Boolean get() = this == System || this == MonetSystem

    /**
     * Turning Monet on keeps the light or dark choice: Dark (2) gives 5, MonetDark; a mode already
     * in Monet returns its own value.
     */
    fun toMonetMode(): Int = if (isMonet) value else value + 3
    /**
     * MonetLight (4) gives 1, Light; plain modes come back unchanged.
     */
    fun toNonMonetMode(): Int = if (isMonet) value - 3 else value

    companion object {
        /** Unknown values follow the system. */
        fun fromValue(value: Int): ColorMode = entries.firstOrNull { it.value == value } ?: System
    }
}

/** 主题所需的已存设置：模式、主题色（0 为默认）与配色风格名。 */
data class AppSettings(
    val colorMode: ColorMode,
    val keyColor: Int,
    val paletteStyle: String,
)

object ThemeController {
    /** Reads the `settings` preferences, the file PrefsWatch watches and SettingsRepositoryImpl writes. */
    fun getAppSettings(ctx: Context): AppSettings {
        // A new repository is built on every call, and nothing is cached here.
        val repo = SettingsRepositoryImpl(ctx.getSharedPreferences("settings", Context.MODE_PRIVATE))
        return AppSettings(ColorMode.fromValue(repo.themeMode), repo.keyColor, repo.colorStyle)
    }
}

/**
 * 主题色选项，与配色页的颜色标签一一对应：红、粉、紫、深紫、靛蓝、蓝、青、蓝绿、绿、黄、琥珀、橙、棕、蓝灰、樱花。
 */
val keyColorOptions: List<Int> = listOf(
    0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5,
    0xFF2196F3, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFFFFEB3B,
    0xFFFFC107, 0xFFFF9800, 0xFF795548, 0xFF607D8B, 0xFFFFB7C5,
).map { it.toInt() }
