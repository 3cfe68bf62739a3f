/*
 * Declares twelve mutable settings as plain properties; each implementation decides how they are
 * stored, and the interface sets no defaults.
 */
package com.dalralor.andbna.data

/**
 * 全局设置项。
 */
interface SettingsRepository {
    var themeMode: Int
    var colorStyle: String
    var keyColor: Int
    var colorSpec: String
    var enableBlur: Boolean
    var uiMode: String
    var pageScale: Float
    var enablePredictiveBack: Boolean
    var enableFloatingBottomBar: Boolean
    var enableFloatingBottomBarBlur: Boolean
    var miuixMonet: Boolean
    var checkUpdate: Boolean
}
