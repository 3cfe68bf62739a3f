package com.dalralor.andbna.ui

/**
 * All fields except versionCode are preformatted strings.
 */
internal data class AboutInfo(
    val versionName: String,
    val versionCode: Long,
    val buildType: String,
    val buildTime: String,
    val android: String,
    val device: String,
    val python: String,
    val chaquopy: String,
) {
    companion object {
        /**
         * Fallback instance: every text field holds the same placeholder string, and versionCode
         * is 0.
         */
        val EMPTY = AboutInfo(
            versionName = "未知",
            versionCode = 0L,
            buildType = "未知",
            buildTime = "未知",
            android = "未知",
            device = "未知",
            python = "未知",
            chaquopy = "未知",
        )
    }
}
