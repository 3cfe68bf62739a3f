package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.RootHost
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.local.ShizukuShell
import com.dalralor.andbna.local.ShizukuState

// ──────────────────────────────────────────────────────────────────────────────
// 探活
// ──────────────────────────────────────────────────────────────────────────────

/** 按所选模式检测当前桥是否就绪。 */
private fun runProbe(ctx: Context, mode: RunMode): ProbeResult {
    return when (mode) {
        RunMode.NORMAL -> ProbeResult(
            ProbeState.PASS,
            "普通模式：不需要额外权限",
            "托管方式 normal；没有申请电池白名单，也没有 su / Shizuku 授权。",
            "不用装任何东西。被系统清理后新消息会收不到，想更稳就回上一步换 ADB 或 root。",
        )
        RunMode.ADB -> probeAdb(ctx)
        RunMode.ROOT -> probeRoot(ctx.packageName)
    }
}

private fun probeAdb(ctx: Context): ProbeResult {
    val pkg = ctx.packageName
    val state = ShizukuShell.state(ctx)
    // Any state other than NOT_RUNNING counts as running, so an ungranted service still sets this
    // flag.
    val running = state != ShizukuState.NOT_RUNNING
    val granted = state == ShizukuState.GRANTED
    ShizukuShell.bind(pkg)
    // 等 UserService 连上，最多 4 秒
    var waited = 0L
    // Blocks the calling thread, polling every 100 ms for at most 40 rounds (4 s). If still
    // unbound after that, the bound check below reports it.
    while (!ShizukuShell.bound && waited < 4000L) {
        Thread.sleep(100)
        waited += 100
    }
    val inWhitelist = ShizukuShell.isWhitelisted(pkg)
    val rawWhitelist = ShizukuShell.exec("dumpsys deviceidle whitelist")
    // Keeps only output lines that mention the package, joined by " / ". If none match, it falls
    // back to the first 80 characters of the raw output, or to a placeholder when that is blank
    // too.
    val whitelistSummary = rawWhitelist
        .lines()
        .map { it.trim() }
        .filter { pkg in it }
        .joinToString(" / ")
        .ifBlank { rawWhitelist.trim().take(80).ifBlank { "（空输出）" } }
    val digest = buildString {
        append("ShizukuShell.state()=${state.name}（running=$running，granted=$granted）；")
        append("ShizukuShell.bind($pkg) → bound=${ShizukuShell.bound}；")
        append("ShizukuShell.isWhitelisted($pkg)=$inWhitelist")
        if (ShizukuShell.lastError.isNotBlank()) append("；lastError=${ShizukuShell.lastError}")
        append("；whitelist 返回：$whitelistSummary")
    }
    // Checks run in prerequisite order, so only the first missing step is reported: running, then
    // granted, then bound, then whitelist.
    return when {
        !running -> ProbeResult(
            ProbeState.FAIL,
            "Shizuku 没在运行（未连接）",
            digest,
            "去装 Shizuku 并启动它（用 adb 启动或打开 Shizuku App），然后点「重新检测」。",
        )
        !granted -> ProbeResult(
            ProbeState.FAIL,
            "Shizuku 在运行，但本 App 还没被授权",
            digest,
            "在 Shizuku 里给「AndbnA」授权，然后点「重新检测」。",
        )
        !ShizukuShell.bound -> ProbeResult(
            ProbeState.FAIL,
            "Shizuku 已授权，但 UserService 没连上",
            digest,
            "把 Shizuku 重启一次（Shizuku App 里停止再启动），然后点「重新检测」。",
        )
        !inWhitelist -> ProbeResult(
            ProbeState.FAIL,
            "Shizuku 已连上，但还没进电池白名单",
            digest,
            "点下面的「加入电池白名单」，会以 shell 身份执行 dumpsys deviceidle whitelist。",
        )
        else -> ProbeResult(ProbeState.PASS, "Shizuku 已连上，且已在电池白名单", digest, "")
    }
}

private fun probeRoot(pkg: String): ProbeResult {
    val granted = RootHost.checkRoot()
    // Without root, the whitelist query is skipped and the digest holds only the check result.
    if (!granted) {
        return ProbeResult(
            ProbeState.FAIL,
            "没拿到 root",
            "RootHost.checkRoot()=false（su 被拒绝或没有授权）",
            "在 KernelSU / Magisk 里给本 App 授权 root，然后点「重新检测」。",
        )
    }
    val inWhitelist = RootHost.isWhitelisted(pkg)
    val digest = buildString {
        append("RootHost.checkRoot()=true；")
        append("uid=${RootHost.versionText()}；")
        append("RootHost.isWhitelisted($pkg)=$inWhitelist")
    }
    return when {
        inWhitelist -> ProbeResult(ProbeState.PASS, "root 已可用，且已在电池白名单", digest, "")
        else -> ProbeResult(
            ProbeState.FAIL,
            "root 已可用，但还没进电池白名单",
            digest,
            "点下面的「加入电池白名单」，会以 root 身份执行 dumpsys deviceidle whitelist +$pkg。",
        )
    }
}
