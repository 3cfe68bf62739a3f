package com.dalralor.andbna.ui

import top.yukonga.miuix.kmp.nav.core.NavKey

// Navigation destinations; Main is the root screen, the others are pushed on top of it.
sealed interface Route : NavKey {
    /** The root screen: 剧本 → 成员/人设 → 记忆. */
    data object Main : Route
    /** Standalone hero management page. */
    data object HeroDetail : Route
    /** Standalone AI-model page. */
    data object ModelConfig : Route
    /** "mode" picker. */
    data object ModePick : Route
    /** 关于 / 更新日志 / 许可证 page. */
    data object About : Route
    /** 设置 → 软件日志. */
    data object Log : Route
    /** 设置 → 主题配色. */
    data object ThemePalette : Route
    /** 设置 → 文本替换. */
    data object Texts : Route
    /**
     * A data class, so two MemDetail keys with the same appid compare equal; the appid alone
     * identifies the destination.
     */
    data class MemDetail(val appid: String) : Route
    /** 添加应用名称. */
    data object BotAdd : Route
    /**
     * Unlike BotAdd, this screen needs the appid of an existing entry.
     */
    data class BotEdit(val appid: String) : Route
    /** 成员 detail → 任务列表. */
    data class Tasks(val appid: String) : Route
}
