package com.dalralor.andbna.local

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File

/**
 * 本机资源占用采集:整机 CPU%、内存%、机器人(本进程)PSS、代理进程 RSS。
 *
 *  - **整机 CPU%**:两次读 `/proc/stat` 的 `cpu ` 行,间隔 [WINDOW_MS] 求差;直读失败时走特权通道
 *    (root 优先 → Shizuku),仍失败则降级为本应用 CPU%(`/proc/self/stat` 的 utime+stime)。
 *  - **内存%**:`ActivityManager.MemoryInfo`(总量 − 可用)。
 *  - **机器人**:`/proc/self/smaps_rollup` 的 Pss,读不到降级 `getProcessMemoryInfo` 的 totalPss。
 *  - **代理**:扫 `/proc` 找 cmdline 含 `qbot:shell` 或 `autopull/watchdog.sh` 的进程,累加其 `VmRSS`;
 *    读不到时走特权通道扫描。
 *
 * 采样含 1s 阻塞等待,不可在主线程调用。
 */
internal object ResourceStats {

    private const val TAG = "AndbnA"
    /**
     * Every log line from sample starts with this prefix, so all resource diagnostics can be
     * filtered together.
     */
    private const val PREFIX = "资源占用："

    /** CPU 采样窗口(ms)。 */
    private const val WINDOW_MS = 1000L

    private const val CLK_TCK = 100L // /proc/self/stat 时间片单位心跳(Android 100Hz)

    /**
     * 采样一次本机资源 → log 一行诊断并返回快照。
     * 整机 CPU% 与代理占用先直读;任一读不到则一次性升特权(root 优先 → Shizuku)补采。
     * 整机 CPU% 仍读不到则改报本应用 CPU%。
     */
    fun sample(ctx: Context): ResourceSnapshot {
        // runCatching turns any exception into null, so a failed memory or PSS read leaves only
        // that field empty and the rest of the sample still runs.
        val mem = runCatching { readMem(ctx) }.getOrNull()
        val botPss = runCatching { readBotPss(ctx) }.getOrNull()
        // 直读失败的项由同一次特权调用补采。
        var cpuPct = runCatching { readMachineCpuDirect() }.getOrNull()
        // scanOwn also returns null when the summed RSS is zero, so finding no proxy process sends
        // the sample down the privileged path too.
        var proxyMb = runCatching { scanOwn() }.getOrNull()
        var viaPriv: String? = null
        // A single privileged call covers both gaps; it asks for CPU snapshots only when the
        // direct read failed, so the script skips its extra 1 s sleep otherwise.
        if (cpuPct == null || proxyMb == null) {
            val priv = runCatching { privileged(cpuPct == null) }.getOrNull()
            if (cpuPct == null) {
                cpuPct = priv?.cpuPct
                // viaPriv is used only to label the log source; it stays null when no privileged
                // output came back.
                viaPriv = when { priv == null -> null; priv.viaSu -> "su"; else -> "Shizuku" }
            }
            // A proxy value from the direct scan is kept; the privileged result only fills an
            // empty one.
            if (proxyMb == null) proxyMb = priv?.proxyMb
        }
        // 整机 CPU 仍读不到:降级为本应用 CPU%。
        var cpuIsApp = false
        // This fallback adds another blocking WINDOW_MS wait, on top of any sleep already spent in
        // the direct read or the privileged script.
        if (cpuPct == null) {
            cpuPct = runCatching { readAppCpu() }.getOrNull()
            if (cpuPct != null) {
                Log.w(TAG, "${PREFIX}整机 CPU 读不到（/proc/stat 被系统拦），改显示本应用 CPU%")
            } else {
                Log.w(TAG, "${PREFIX}CPU 读不到（/proc/stat 与 /proc/self/stat 都失败）")
            }
            // cpuIsApp is true only when the fallback produced a value, so a null cpuPct is never
            // flagged as app CPU.
            cpuIsApp = cpuPct != null
        }
        // With mem null, memPct is null and used and total MB fall back to 0; the log below checks
        // memTotalMb > 0 to skip the used/total part.
        val snap = ResourceSnapshot(
            cpuPct, cpuIsApp,
            mem?.first,
            mem?.second ?: 0L, mem?.third ?: 0L,
            botPss, proxyMb
        )
        Log.i(TAG, buildString {
            append(PREFIX)
            if (snap.cpuPct == null) append("CPU —")
            else if (snap.cpuIsApp) append("本应用 CPU ${snap.cpuPct}%（/proc/self/stat）")
            else append("整机 CPU ${snap.cpuPct}%（/proc/stat${viaPriv?.let { " · $it" } ?: ""}）")
            append(" 内存 ${pctText(snap.memPct)}")
            if (snap.memTotalMb > 0) append("（已用 ${snap.memUsedMb}/${snap.memTotalMb} MB）")
            append(" 机器人 ${mbText(snap.botPssMb)}")
            append(" 代理 ${mbText(snap.proxyRssMb)}")
        })
        return snap
    }

    /**
     * pctText(null) gives "—%" and pctText(42) gives "42%".
     */
    private fun pctText(v: Int?) = (if (v == null) "—" else "$v") + "%"
    private fun mbText(v: Int?) = if (v == null) "—" else "$v MB"

    /** 内存占用 Triple(整数百分比,已用MB,总MB);取不到 ActivityManager 或 totalMem 缺失返 null。 */
    private fun readMem(ctx: Context): Triple<Int, Long, Long>? {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        val info = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        if (info.totalMem <= 0L) return null
        // Clamped at 0 so an availMem larger than totalMem cannot make usage negative.
        val usedMem = (info.totalMem - info.availMem).coerceAtLeast(0L)
        // Example: total 8192 MB and available 2048 MB give used 6144 MB and 6144*100/8192 = 75%.
        val pct = (usedMem * 100L / info.totalMem).toInt().coerceIn(0, 100)
        return Triple(pct, usedMem / 1024L / 1024L, info.totalMem / 1024L / 1024L)
    }

    /** 解析 `/proc/stat` 的 `cpu ` 行 → (总时间片, idle+iowait 时间片);数值不足 4 个返 null。 */
    private fun statCounters(line: String?): Pair<Long, Long>? {
        if (line == null) return null
        // The leading "cpu" label fails toLongOrNull and is dropped, leaving user, nice, system,
        // idle, iowait and so on in order.
        val parts = line.trim().split(WHITESPACE).mapNotNull { it.toLongOrNull() }
        if (parts.size < 4) return null
        // The total includes the idle fields, so the busy share is total minus idle.
        val total = parts.sum()
        // Index 3 is idle and index 4 is iowait; a line without iowait counts idle only.
        val idle = parts[3] + (parts.getOrNull(4) ?: 0L)
        return total to idle
    }

    /** 直读 `/proc/stat` 整机 CPU%,两次读数间阻塞 [WINDOW_MS];读不到返 null。 */
    private fun readMachineCpuDirect(): Int? {
        // If the first read fails, the method returns before sleeping, so a blocked /proc/stat
        // costs no wait here.
        val aLine = readLines("/proc/stat")?.firstOrNull { it.startsWith("cpu ") } ?: return null
        val a = statCounters(aLine) ?: return null
        Thread.sleep(WINDOW_MS)
        val bLine = readLines("/proc/stat")?.firstOrNull { it.startsWith("cpu ") } ?: return null
        val b = statCounters(bLine) ?: return null
        return cpuBetween(a, b)
    }

    /** 非空闲占比 `(总差 − idle 差) / 总差` 夹到 0..100;总差 ≤ 0 返 null。 */
    private fun cpuBetween(a: Pair<Long, Long>, b: Pair<Long, Long>): Int? {
        // Example: a = (1000, 800) and b = (1400, 900) give total 400, idle 100 and (400 −
        // 100)*100/400 = 75%.
        val total = b.first - a.first
        // A counter that did not advance or went backwards gives null rather than a divide by
        // zero.
        if (total <= 0L) return null
        val idle = (b.second - a.second).coerceIn(0L, total)
        return ((total - idle) * 100.0 / total).toInt().coerceIn(0, 100)
    }

    /**
     * 本应用 CPU%:间隔 [WINDOW_MS] 两次读 `/proc/self/stat` 的 utime+stime,
     * 按实际经过时间与核数折算。`/proc/self/stat` 读不到返 null。
     */
    private fun readAppCpu(): Int? {
        val startMs = SystemClock.elapsedRealtime()
        val startTicks = selfTicks() ?: return null
        Thread.sleep(WINDOW_MS)
        val endTicks = selfTicks() ?: return null
        // Uses the measured elapsed time instead of WINDOW_MS because sleep can overrun; the floor
        // of 1 guards the division.
        val elapsedMs = (SystemClock.elapsedRealtime() - startMs).coerceAtLeast(1L)
        // Ticks that go backwards between reads give null rather than a negative percentage.
        if (endTicks < startTicks) return null
        val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        // Example: 25 ticks over 1000 ms on 4 cores gives 25*1000/(1000*100*4)*100 = 6.25,
        // reported as 6%.
        val pct = ((endTicks - startTicks) * 1000.0) / (elapsedMs * CLK_TCK * cores) * 100.0
        return pct.toInt().coerceIn(0, 100)
    }

    private fun selfTicks(): Long? {
        val line = readLines("/proc/self/stat")?.firstOrNull() ?: return null
        // Splits after the last ')' because the process name inside the parentheses may contain
        // spaces; field 0 is then the state, so indices 11 and 12 are utime and stime.
        val rParen = line.lastIndexOf(')')
        if (rParen < 0) return null
        val fields = line.substring(rParen + 1).trim().split(WHITESPACE)
        val utime = fields.getOrNull(11)?.toLongOrNull() ?: return null
        val stime = fields.getOrNull(12)?.toLongOrNull() ?: return null
        return utime + stime
    }

    /**
     * 本进程 PSS(MB):优先读 `/proc/self/smaps_rollup` 的 Pss;
     * 读不到则降级 `ActivityManager.getProcessMemoryInfo` 的 totalPss。
     */
    private fun readBotPss(ctx: Context): Int? {
        val pssLine = runCatching { File("/proc/self/smaps_rollup").readLines() }
            .getOrNull()?.firstOrNull { it.startsWith("Pss:") }
        // Keeping only digits turns "Pss:   12345 kB" into 12345, which becomes 12 MB below.
        val pssKb = pssLine?.filter { it.isDigit() }?.toLongOrNull()
        if (pssKb != null && pssKb > 0L) return (pssKb / 1024L).toInt()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        val mem = am.getProcessMemoryInfo(intArrayOf(Process.myPid()))?.firstOrNull() ?: return null
        // totalPss is in kB; a value of 0 is treated as unreadable and gives null.
        return mem.totalPss.takeIf { it > 0 }?.let { it / 1024 }
    }

    /** 特权通道采样结果:[cpuPct] 为整机 CPU%,[proxyMb] 为代理进程累加 VmRSS MB;[viaSu] 为 true 表示走 root。 */
    private class Priv(val cpuPct: Int?, val proxyMb: Int?, val viaSu: Boolean)

    /**
     * 特权通道采样(root 优先 → Shizuku):扫代理进程 VmRSS,[needCpu] 时另取两次 `/proc/stat` 快照求整机 CPU%。
     * 两通道都不可用返 null。
     */
    private fun privileged(needCpu: Boolean): Priv? {
        val script = privScript(needCpu)
        /**
         * Root is checked first, and Shizuku is used only when root is not available.
         */
        val viaSu = RootHost.available()
        val out = when {
            viaSu ->
                RootHost.sh(script, 8000).takeIf { it.ok }?.out
            ShizukuShell.bound -> ShizukuShell.exec(script)
            else -> null
        } ?: run {
            Log.w(TAG, "${PREFIX}特权通道不可用（没有 root / Shizuku），代理占用显示「—」")
            return null
        }
        var cpuPct: Int? = null
        // 脚本输出中带 `CPUSTAT ` 前缀的两行为间隔 1s 的 `/proc/stat` 首行。
        val statRows = out.lineSequence().filter { it.startsWith("CPUSTAT ") }.toList()
        /**
         * With needCpu false, or fewer than two snapshot lines, cpuPct stays null.
         */
        if (statRows.size >= 2) {
            val a = statCounters(statRows[0].removePrefix("CPUSTAT ")) ?: (0L to 0L)
            val b = statCounters(statRows[1].removePrefix("CPUSTAT ")) ?: (0L to 0L)
            cpuPct = cpuBetween(a, b)
        }
        /**
         * Matches the "PROXY N=… S=…" line the script prints; S is the summed VmRSS in kB.
         */
        val n = Regex("N=(\\d+)").find(out)?.groupValues?.get(1)?.toIntOrNull()
        val s = Regex("S=(\\d+)").find(out)?.groupValues?.get(1)?.toLongOrNull()
        /**
         * Unlike scanOwn, a scan that matched nothing (N=0 S=0) yields 0 MB instead of null.
         */
        val proxyMb = if (n != null && s != null) (s / 1024L).toInt() else null
        if (proxyMb == null) Log.w(TAG, "${PREFIX}代理占用读不到（特权扫描输出异常：${out.take(80)}）")
        return Priv(cpuPct, proxyMb, viaSu)
    }

    /** 特权脚本:扫 /proc/<pid>/cmdline 匹配 [QBOT_PROXY_PATTERN] 的进程,累加 VmRSS(KB);[needCpu] 时追加 CPU 快照。 */
    private fun privScript(needCpu: Boolean): String {
        val sb = StringBuilder()
        sb.append("S=0; N=0\n")
        // -l prints only the names of matching cmdline files, and -a makes grep read the
        // NUL-separated cmdline as text.
        sb.append("for f in $(grep -l -a -E '$QBOT_PROXY_PATTERN' /proc/[0-9]*/cmdline 2>/dev/null); do\n")
        // Strips the path down to the pid, e.g. "/proc/1234/cmdline" becomes "1234".
        sb.append("  p=\${f#/proc/}; p=\${p%/cmdline}\n")
        sb.append("  r=$(awk '/VmRSS/{print $2}' /proc/\$p/status 2>/dev/null)\n")
        // Processes without a VmRSS line, or that exited mid-scan, are neither summed nor counted
        // in N.
        sb.append("  if [ -n \"\$r\" ]; then S=$((S+r)); N=$((N+1)); fi\n")
        sb.append("done\n")
        sb.append("echo \"PROXY N=\$N S=\$S\"\n")
        // 两次 `/proc/stat` 首行快照,间隔 1s,以 `CPUSTAT ` 前缀输出供 statCounters 解析。
        if (needCpu) {
            sb.append("head -1 /proc/stat | sed 's/^/CPUSTAT /'\n")
            sb.append("sleep 1\n")
            sb.append("head -1 /proc/stat | sed 's/^/CPUSTAT /'\n")
        }
        return sb.toString()
    }

    /**
     * 无特权扫 `/proc`:cmdline 为代理进程(排除自身)的累加 VmRSS,返回 MB;
     * 无结果或读不到返 null。
     */
    private fun scanOwn(): Int? {
        var sumKb = 0L
        // Only all-digit directory names under /proc are process ids.
        File("/proc").listFiles()?.filter { it.isDirectory && it.name.all(Char::isDigit) }
            ?.mapNotNull { it.name.toIntOrNull() }
            ?.forEach { pid ->
                if (pid == Process.myPid()) return@forEach
                // Processes that exit or deny access during the scan are skipped rather than
                // failing the whole scan.
                val cmdline = runCatching { File("/proc/$pid/cmdline").readText() }.getOrNull() ?: return@forEach
                if (!isProxy(cmdline)) return@forEach
                val status = runCatching { File("/proc/$pid/status").readText() }.getOrNull() ?: return@forEach
                val rssLine = status.lineSequence().firstOrNull { it.startsWith("VmRSS:") } ?: return@forEach
                // "VmRSS:   20480 kB" adds 20480 kB, which the return converts to 20 MB.
                sumKb += rssLine.filter { it.isDigit() }.toLongOrNull() ?: 0L
            }
        // A zero sum gives null, so "no proxy found" and "nothing readable" look the same to
        // sample.
        return if (sumKb > 0L) (sumKb / 1024).toInt() else null
    }

    /** cmdline(NUL 分隔)含 `qbot:shell` 或 `autopull/watchdog.sh` 即算代理进程,与 `privScript` 的 grep 同口径。 */
    private fun isProxy(cmdline: String): Boolean {
        // cmdline arguments are NUL-separated; turning them into spaces lets a match span argument
        // text as one string.
        val cmd = cmdline.replace('\u0000', ' ')
        return cmd.contains("qbot:shell") || cmd.contains("autopull/watchdog.sh")
    }

    /**
     * Any I/O error, including a denied read, becomes null.
     */
    private fun readLines(path: String): List<String>? =
        runCatching { File(path).readLines() }.getOrNull()

    /**
     * 代理进程命令行特征(`privScript` 的 grep -E 用):
     *  - `qbot:shell` - 手机代理桥接进程。
     *  - `autopull/watchdog.sh` - 看门狗脚本进程。
     * 方括号使 grep 不会命中自身命令行。
     */
    private const val QBOT_PROXY_PATTERN = "qbot[:]shell|autopull/watchdo[g]\\.sh"

    /**
     * Shared by statCounters and selfTicks so runs of spaces do not produce empty fields.
     */
    private val WHITESPACE = Regex("\\s+")
}
