/*
 * Combines the Shizuku authorization state with whether the user service got bound, and turns that
 * pair into a one-line status and a remedy hint for the UI.
 */
package com.dalralor.andbna.local

/** 授权 + 绑定 UserService 的完整结果（含失败原因） */
data class ShizukuResult(
    val auth: ShizukuState,
    val bound: Boolean,
    val reason: String = "",   // 失败时的原因，给用户看
    val advice: String = ""    // 失败时给用户的可操作建议
) {
    /**
     * Success needs both GRANTED and a bound service, so GRANTED with bound=false still counts as
     * a failure.
     */
    val ok: Boolean get() = auth == ShizukuState.GRANTED && bound

    /** 一行可读状态，直接拼到界面上 */
    val text: String get() = when {
        ok -> "Shizuku 授权：${auth.name}；绑定：bound=true"
        auth != ShizukuState.GRANTED ->
            "Shizuku 授权：${auth.name}（${auth.text}）" + if (reason.isBlank()) "" else "；原因：$reason"
        else ->
            "Shizuku 授权：${auth.name}；绑定：bound=false" + if (reason.isBlank()) "" else "；原因：$reason"
    }

    /** 失败时的可操作建议，已授权并绑定成功时为空串 */
    val hint: String get() = when {
        ok -> ""
        // Caller-supplied advice wins over the built-in defaults, where else covers the
        // granted-but-unbound case.
        advice.isNotBlank() -> advice
        auth == ShizukuState.NOT_RUNNING ->
            "建议使用 Shizuku 13.7 及以上版本（旧版在 Android 17 上服务会自行退出）；" +
            "换过版本后要重启本 App 才会重新绑定"
        auth == ShizukuState.DENIED ->
            "在 Shizuku 的确认框里点「允许」（或在 Shizuku App 的授权应用里给本应用打开开关），再切一次"
        else -> "把 Shizuku 停止再启动一次（需 v13+），再切一次"
    }
}
