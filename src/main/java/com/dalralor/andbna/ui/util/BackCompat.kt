/*
 * Sets the platform back-invoked-callback flag on an ApplicationInfo, only on Android 13 and
 * above.
 */
package com.dalralor.andbna.ui.util

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.os.Build

@SuppressLint("PrivateApi")
fun setEnableOnBackInvokedCallback(
    appInfo: ApplicationInfo,
    enable: Boolean
) {
    // Below API 33 (Tiramisu) nothing is done.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    // Hidden API, called through reflection; any failure is ignored.
    runCatching {
        val method = ApplicationInfo::class.java.getDeclaredMethod("setEnableOnBackInvokedCallback", Boolean::class.java)
        // The method is not public, so access checks must be lifted before invoke.
        method.isAccessible = true
        method.invoke(appInfo, enable)
    }
}
