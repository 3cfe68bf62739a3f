package com.dalralor.andbna.local

/**
 * 以 root（su）在手机本机执行命令、并装上"开机自启脚本"。
 */
object RootHost {

    data class Result(val ok: Boolean, val out: String)

    // root 调用串行排队共用一把锁：上一条没结束，下一条就得等。
    private val gate = java.util.concurrent.locks.ReentrantLock()

    // /data/adb/service.d/ 下的开机自启脚本 —— 手机重启后自动拉起，不用点 App。
    private const val BOOT_SCRIPT = "/data/adb/service.d/andbna_qbot.sh"

    fun sh(cmd: String, timeoutMs: Long = 8_000): Result {
        // 串行排队；等锁最多 timeoutMs（至少 1 秒），等不到就直接返回超时，别挂住
        val waitMs = timeoutMs.coerceAtLeast(1000)
        // The wait is at least 1 s even for shorter timeouts. If the lock is not free, nothing
        // runs and ok is false.
        if (!gate.tryLock(waitMs, java.util.concurrent.TimeUnit.MILLISECONDS))
            return Result(false, "超时（上一条 root 命令还没结束）")
        // finally releases the gate even when exec throws.
        try { return exec(cmd, timeoutMs) } finally { runCatching { gate.unlock() } }
    }

    private fun exec(cmd: String, timeoutMs: Long): Result {
        // 让 sh 先打印自己的 PID（超时时按它回收）；exec 去掉中间层；
        // 内层用 timeout -s KILL 限时，秒数比外层超时略长。
        val secs = ((timeoutMs + 1999) / 1000).toInt().coerceAtLeast(1)
        // \$\$ is expanded by the outer sh to its own PID. Because exec replaces that sh with
        // timeout, the printed PID is the process reap kills. Quoting passes cmd to sh -c as one
        // argument.
        val innerScript = "echo PID:\$\$; exec timeout -s KILL $secs sh -c ${shellQuote(cmd)}"
        var p: Process? = null
        try {
            p = Runtime.getRuntime().exec(arrayOf("su", "-c", innerScript))
            val buf = StringBuilder()
            val pid = java.util.concurrent.atomic.AtomicInteger(0)
            val reader = Thread {
                try {
                    p.inputStream.bufferedReader().use { r ->
                        // 只认流 *开头* 的 PID: 一行 —— 不能整流任意位置匹配，
                        // 否则被跑的命令自己打印 "PID:" 会吞掉真实结果。
                        var headerConsumed = false
                        r.forEachLine { line ->
                            if (!headerConsumed && line.startsWith("PID:")) {
                                headerConsumed = true
                                // An unparseable PID leaves 0, which reap's -gt 0 guard skips.
                                pid.set(line.removePrefix("PID:").trim().toIntOrNull() ?: 0)
                            } else buf.append(line).append('\n')
                        }
                    }
                } catch (_: Exception) {}
            }.apply { start() }
            // 外层超时：到点没结束就按 PID 回收整个进程组
            if (!p.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                // If the header was not read yet, pid is still 0 and only the pgrep -f pass can
                // act.
                reap(pid.get())
                return Result(false, "超时")
            }
            // Lets the reader drain the remaining output. After 1.5 s, buf is taken as it stands.
            reader.join(1500)                                  // 短超时：子进程残留时别无限挂着
            val ok = p.exitValue() == 0
            val out = buf.toString().trim()
            return Result(ok, out)
        } catch (t: Throwable) {
            return Result(false, t.message ?: t.toString())
        } finally {
            runCatching { p?.destroy() }   // 关闭管道，万一哪个子进程把它写端握住不放
        }
    }

    /**
     * 超时后回收命令遗留的进程。
     * 策略：杀 PID 的进程组和进程本身 → 再杀它的直接子进程（及其组）；
     * 设了 [shellName] 时再按命令行匹配杀掉相关进程。不走 gate，吞异常。
     */
    private fun reap(pid: Int) {
        val name = shellName
        // base64 投递脚本，省得在 su -c 的命令里再套一层引号
        val script = buildString {
            append("#!/system/bin/sh\n")
            append("P=$pid\n")
            // -gt on a non-number fails silently, so the kills run only for a positive PID.
            append("if [ \"\$P\" -gt 0 ] 2>/dev/null; then\n")
            // The leading -- stops kill from reading the negative group id as an option.
            append("  kill -9 -- -\"\$P\" 2>/dev/null\n")         // 整个进程组
            append("  kill -9 \"\$P\" 2>/dev/null\n")
            append("  for c in \$(pgrep -P \"\$P\" 2>/dev/null); do\n")
            append("    kill -9 -- -\"\$c\" 2>/dev/null; kill -9 \"\$c\" 2>/dev/null\n")
            append("  done\n")
            append("fi\n")
            if (name.isNotBlank()) {
                // -f：按完整命令行匹配
                append("for q in \$(pgrep -f -- '$name' 2>/dev/null); do\n")
                append("  kill -9 \"\$q\" 2>/dev/null\n")
                append("done\n")
            }
            append("echo done\n")
        }
        val b64 = android.util.Base64.encodeToString(
            script.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)
        runCatching {
            // Goes straight to su, bypassing gate and the timeout wrapper. Any failure is
            // swallowed.
            suOnce("echo $b64 | base64 -d | sh", timeoutMs = 15_000L)
        }
    }

    /** 单次 su 执行（不排 gate、不拼装超时封装）—— 仅供 [reap] 用 */
    private fun suOnce(script: String, timeoutMs: Long): Result {
        var p: Process? = null
        try {
            p = Runtime.getRuntime().exec(arrayOf("su", "-c", script))
            val buf = StringBuilder()
            val reader = Thread {
                try { p.inputStream.bufferedReader().use { r -> r.forEachLine { buf.append(it).append('\n') } } } catch (_: Exception) {}
            }.apply { start() }
            if (!p.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) return Result(false, "超时")
            reader.join(1000)
            return Result(p.exitValue() == 0, buf.toString().trim())
        } catch (t: Throwable) {
            return Result(false, t.message ?: t.toString())
        } finally { runCatching { p?.destroy() } }
    }

    /**
     * Closes the quote, adds an escaped quote, then reopens it: it's becomes 'it'\''s'.
     */
    private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /** root 是否可用（id 输出 uid=0）*/
    fun available(): Boolean {
        val r = sh("id")
        // Needs both exit status 0 and uid=0 in the output.
        return r.ok && r.out.contains("uid=0")
    }

    /**
     * Only blank output shows "-". A failure shows its message text instead.
     */
    fun versionText(): String = sh("id -u").out.ifBlank { "-" }

    /**
     * Body of the boot self-start script, parameterized by the package name:
     * waits 25 seconds after boot, then starts the local bot foreground service
     * as root via am (--user 0), discarding am's output.
     */
    private fun bootScript(pkg: String): String = """
        #!/system/bin/sh
        # AndbnA 本机 bot 开机自启（由 AndbnA App 生成）
        # 只有 root 能启动 non-exported 的前台服务；普通 shell 会被拦。
        sleep 25
        am start-foreground-service -n $pkg/com.dalralor.andbna.local.BotService \
            -a com.dalralor.andbna.START_LOCAL --user 0 >/dev/null 2>&1
    """.trimIndent() + "\n"

    /** 开机自启脚本是否已安装 */
    fun bootInstalled(): Boolean = sh("test -f $BOOT_SCRIPT && echo yes").out.contains("yes")

    /** 安装开机自启脚本（幂等：直接覆盖）。*/
    fun installBoot(pkg: String): Result {
        val text = bootScript(pkg)
        // 用 base64 把内容交给 su，避免在 sh 命令里拼字符串时反引号/引号作祟
        val b64 = android.util.Base64.encodeToString(text.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)
        // The && chain stops at the first failing step. On success, out holds the ls -l line.
        return sh(
            "mkdir -p /data/adb/service.d && " +
            "echo '$b64' | base64 -d > $BOOT_SCRIPT && " +
            "chmod 755 $BOOT_SCRIPT && " +
            "ls -l $BOOT_SCRIPT"
        )
    }

    /** 卸载开机自启脚本 */
    fun removeBoot(): Result = sh("rm -f $BOOT_SCRIPT && echo done")

    /**
     * Add the package to (`+`) or remove it from (`-`) the deviceidle whitelist
     * so the foreground service survives doze.
     */
    fun whitelist(pkg: String): Result = sh("dumpsys deviceidle whitelist +$pkg")
    fun unwhitelist(pkg: String): Result = sh("dumpsys deviceidle whitelist -$pkg")

    /** Whether the package shows up exactly once in the deviceidle whitelist — query via dumpsys. */
    fun isWhitelisted(pkg: String): Boolean {
        // grep -c prints the count of matching lines, so true needs exactly one line containing
        // pkg.
        val count = sh("dumpsys deviceidle whitelist | grep -c '$pkg'").out.trim()
        return count == "1"
    }

    /** Launch the local-bot foreground service as uid=0 — only works from a root shell. */
    fun relaunch(pkg: String): Result = sh(
        "am start-foreground-service " +
        "-n $pkg/com.dalralor.andbna.local.BotService " +
        "-a com.dalralor.andbna.START_LOCAL --user 0"
    )

    /**
     * 一键开启『自动重启』：安装开机自启脚本 + 加入电池白名单。
     */
    fun setup(context: android.content.Context): Result {
        val pkg = context.packageName
        // Both steps always run. The result is ok only if both succeed.
        val boot = installBoot(pkg)
        val wl = whitelist(pkg)
        return Result(
            boot.ok && wl.ok,
            "开机脚本: ${if (boot.ok) "已写入" else "失败 ${boot.out}"}\n" +
            "电池白名单: ${if (wl.ok) "已加入" else "失败 ${wl.out}"}"
        )
    }

    /** 关掉『自动重启』：移除开机自启脚本。电池白名单保持不动。 */
    fun teardown(): Result {
        val r = removeBoot()
        return Result(r.ok, if (r.ok) "已移除开机脚本" else "失败 ${r.out}")
    }

    private const val DOLLAR = "$"

    /**
     * root 状态缓存。
     * null=未知/没查过；true=su 可用（id -u=0）；false=不可用。
     */
    @Volatile private var rootOk: Boolean? = null

    /** 查 root（id -u 输出 0 即可用），结果写入缓存 */
    fun checkRoot(): Boolean {
        val r = sh("id -u", timeoutMs = 5_000)
        val ok = r.ok && r.out.trim() == "0"
        // A cached false stays until checkRoot runs again. hasRoot will not recheck it.
        rootOk = ok
        return ok
    }

    /** 有缓存就用缓存，否则现查 */
    fun hasRoot(): Boolean = rootOk ?: checkRoot()

    /** 缓存的 root 态（null=未查），query-only，不触发 su */
    fun known(): Boolean? = rootOk

    /** 还没查过时查一次 root */
    fun primeRoot() { if (rootOk == null) checkRoot() }

    /** 记下 bot shell 的 cmd 片段（reap 时 pgrep -f 要用） */
    @Volatile var shellName: String = ""
}
