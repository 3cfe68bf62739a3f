/*
 * Wraps Shizuku calls so each returns a fallback instead of throwing; summary checks available
 * before granted, so its text names the first missing condition.
 */
package com.dalralor.andbna.local

import android.content.pm.PackageManager
import rikka.shizuku.Shizuku

/**
 * Shizuku 的可用性探测，把状态透给 UI。
 */
object AdbHost {
    fun available(): Boolean = runCatching { Shizuku.pingBinder() }.getOrDefault(false)

    fun version(): Int = runCatching { Shizuku.getVersion() }.getOrDefault(0)

    /**
     * Any exception from the permission check yields false rather than a crash.
     */
    fun granted(): Boolean = runCatching { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }.getOrDefault(false)

    /** 该 App 还没拿到 Shizuku 权限时，调用一下拉起授权弹窗。 */
    fun request(code: Int) {
        runCatching { Shizuku.requestPermission(code) }
    }

    fun summary(): String = when {
        !available() -> "Shizuku 没在运行"
        !granted() -> "Shizuku 在运行，本 App 还没被授权"
        else -> "Shizuku v${version()}，已授权"
    }
}
