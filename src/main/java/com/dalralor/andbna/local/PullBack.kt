/*
 * Decides from the app side whether a detached shell watchdog script should run, and starts or
 * kills it through the Shizuku shell or root, depending on the saved run mode. The app and the
 * script coordinate only through files in the "autopull" folder of the app's external files
 * directory. The app writes the script and the off and pause markers, and the script writes the
 * pid, heartbeat, state and log files. A daemon supervisor thread and poke() both lead into
 * tick(), which runs under gate and calls ensureChannel before start() or stop(). A watchdog
 * counts as alive only when its state is running, its heartbeat is under 120 seconds old and its
 * pid answers kill -0.
 */
package com.dalralor.andbna.local

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 自动拉回看门狗：Bot 挂了就由看门狗自动拉起来，受用户开关控制（设置里可关闭）。
 *
 * 本类只管 App 侧「决策」，真正的算账、拉起、写 running 状态全在生成的 shell
 * 脚本（watchdog.sh）里——进程独立于 App，App 被杀也照样工作。
 */
object PullBack {

    private const val TAG = "AndbnA"
    private const val PREF = "andbna_pullback"
    private const val KEY_AUTO = "auto_pull"
    private const val KEY_STOPPED = "user_stopped"

    /**
     * With these values the script relaunches the app at most three times within 600 seconds,
     * counted from its first relaunch; a fourth needed relaunch inside that window writes
     * paused/limit and the script exits instead.
     */
    private const val WINDOW_SEC = 600      // 窗口：10 分钟
    private const val MAX_HITS = 3          // 窗口内最多拉 3 次
    /**
     * The script sleeps this long between passes and rewrites the heartbeat on every pass, which
     * keeps a healthy watchdog well inside State.alive's 120-second limit.
     */
    private const val PERIOD = 60           // 看门狗每 60 秒巡检一次

    /**
     * These names must match the paths built into TPL and the shell commands; spawnOnce, for
     * example, deletes autopull.off by its literal name.
     */
    private const val LOGFILE = "autopull.log"
    private const val STATE = "autopull.state"
    private const val OFF = "autopull.off"
    private const val PAUSE = "autopull.pause"
    private const val HB = "autopull.hb"
    private const val PID = "autopull.pid"
    private const val RUNLOG = "autopull.run.log"
    private const val SCRIPT = "watchdog.sh"
    // 杀 pid 文件（变量 P）里的看门狗：pid 文件谁都能写，只认正整数
    private const val KILL_PID = "case \"\$P\" in ''|0*|*[!0-9]*) ;; *) kill -9 \$P 2>/dev/null;; esac; "

    /**
     * The same prefix is written into every log line, both here and by the script's al function,
     * so lines from both sides read alike in one log.
     */
    const val PREFIX = "自动拉回："

    /**
     * gate serialises tick, so the supervisor loop and poke's one-off thread never make a decision
     * at the same time; starting the supervisor is guarded separately by synchronized(this).
     */
    private val gate = Any()
    @Volatile private var supervisor: Thread? = null
    @Volatile private var appCtx: Context? = null
    @Volatile private var lastMode: RunMode? = null
    /**
     * Counts consecutive ADB ticks without a usable Shizuku channel; it is changed only from
     * tickLocked and ensureChannel, and both run under gate.
     */
    private var unboundTicks = 0

    /**
     * Defaults are "not stopped by the user" and "auto pull on", so a fresh install watches right
     * away.
     */
    fun isUserStopped(ctx: Context): Boolean = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_STOPPED, false)
    fun autoEnabled(ctx: Context): Boolean = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_AUTO, true)

    fun setAutoEnabled(ctx: Context, on: Boolean) {
        // appCtx is set here so that log() can also append to the log file.
        val app = ctx.applicationContext; appCtx = app
        app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO, on).apply()
        // Turning the setting on deletes the off marker and clears state and heartbeat, so start()
        // is not blocked by an old paused/off state. Turning it off calls stop(), which writes the
        // off marker that the script checks on every pass.
        if (on) {
            dir(app)?.let { runCatching { File(it, OFF).delete() } }
            clearState(app)
            log("设置里打开了「自动拉回」：立刻让看门狗上岗"); poke(app)
        } else {
            log("设置里关了「自动拉回」：让看门狗退出，之后不再拉起")
            stop(app, "设置里关了自动拉回")
        }
    }

    /** 用户点「停止全部」/「启动全部」第一时间落盘，第一时间生效。 */
    fun setUserStopped(ctx: Context, stopped: Boolean) {
        val app = ctx.applicationContext
        app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_STOPPED, stopped).apply()
        // The pause marker makes the script skip relaunches without exiting. Resuming deletes it,
        // and if the script had exited at the relaunch limit, also removes the state and off files
        // so start() spawns a fresh watchdog.
        dir(app)?.let { d ->
            if (stopped) runCatching { File(d, PAUSE).writeText("user_stopped=1") }
            else {
                runCatching { File(d, PAUSE).delete() }
                val st = readState(d)
                if (st.state == "paused" && st.reason == "limit") {
                    runCatching { File(d, STATE).delete() }
                    runCatching { File(d, OFF).delete() }
                }
            }
        }
        log(if (stopped) "用户点「停止全部」：已写停顿标记（user_stopped=true）"
            else "用户点「启动全部」：已清停顿标记（user_stopped=false）")
        poke(app)
    }

    /** 状态文案（直接用于界面显示）。 */
    fun statusText(ctx: Context, mode: RunMode): String {
        // Checks run in priority order: no directory, NORMAL mode, setting off, missing Shizuku or
        // root, then a paused state. Only a running state with a fresh heartbeat shows as enabled;
        // for example, paused/off falls through to 未启用.
        val d = dir(ctx) ?: return "未启用"
        val s = readState(d)
        if (mode == RunMode.NORMAL) return "未启用（普通模式）"
        if (!autoEnabled(ctx)) return "已关闭（设置里开启）"
        if (mode == RunMode.ADB && (!ShizukuShell.bound || !ShizukuShell.running()))
            return "未启用（未绑定 Shizuku）"
        if (mode == RunMode.ROOT && !RootHost.hasRoot()) return "未启用（没有 root 权限）"
        if (s.state == "paused" && s.reason == "limit") return "已暂停（达上限）"
        if (s.state == "paused" && s.reason == "user") return "已暂停（用户停止全部）"
        if (s.state == "running" && s.alive) {
            // last holds epoch seconds written by the script's date +%s, so clock multiplies it by
            // 1000.
            return if (s.last > 0) "已启用 · 上次 ${clock(s.last)}" else "已启用"
        }
        return "未启用"
    }

    /** 立刻判定一次，并确保监督线程在跑。 */
    fun poke(ctx: Context) {
        val app = ctx.applicationContext
        supervise(app)
        // tick runs on its own daemon thread because start() can sleep for several seconds while
        // it waits for a pid, and it runs shell commands.
        Thread { runCatching { tick(app) }.onFailure { log("立即判定失败：${it.message}") } }.apply { isDaemon = true }.start()
    }

    /** 常驻监督：20 秒兜底巡检一次（App 被杀时看门狗仍在 shell 里独立工作）。*/
    fun supervise(ctx: Context) {
        val app = ctx.applicationContext; appCtx = app
        synchronized(this) {
            // A supervisor thread that has died is replaced; a live one is kept, so repeated calls
            // never stack loops.
            if (supervisor?.isAlive == true) return
            val t = Thread {
                while (true) {
                    // Catching Throwable keeps the loop going after any failure, so one bad tick
                    // doesn't end supervision.
                    try { tick(app) } catch (e: Throwable) { log("监督异常：${e.message}") }
                    runCatching { Thread.sleep(20_000) }
                }
            }.apply { isDaemon = true; name = "autopull-supervisor" }
            t.start(); supervisor = t
        }
    }

    /** 一轮判定：按运行模式决定「看不看门狗」。 */
    private fun tick(ctx: Context) = synchronized(gate) { tickLocked(ctx) }

    private fun tickLocked(ctx: Context) {
        // Falls back to ModeStore.initial when no mode has been saved.
        val mode = ModeStore.get(ctx) ?: ModeStore.initial(ctx)
        // 切出 ADB 模式就释放 Shizuku 绑定（ensureChannel 先经它停掉旧狗）
        val leftAdb = lastMode == RunMode.ADB && mode != RunMode.ADB
        // 关闭自动拉回：只停狗，不做别的逻辑
        if (!autoEnabled(ctx)) {
            if (leftAdb) ShizukuShell.unbind("切出 ADB 模式（${mode.label}）")
            lastMode = mode; unboundTicks = 0; stop(ctx, "设置里关了自动拉回"); return
        }
        ensureChannel(ctx, mode)
        if (leftAdb) ShizukuShell.unbind("切出 ADB 模式（${mode.label}）")
        // lastMode is updated only after ensureChannel has compared it with the new mode.
        lastMode = mode
        when (mode) {
            RunMode.ADB -> {
                // First tries to recover: a stale binding is invalidated and, if Shizuku is not
                // running, ShizukuShell.state is called; the second check below sees the result.
                if (!channelReady()) {
                    // 这里主要处理「Shizuku 端自己断了」
                    if (ShizukuShell.bound) ShizukuShell.invalidate("Shizuku 的 binder 已失联")
                    if (!ShizukuShell.running()) ShizukuShell.state(ctx)
                }
                if (!channelReady()) {
                    // With supervisor ticks 20 seconds apart, a watchdog that still looks alive is
                    // stopped on the third consecutive unready tick, about 40 seconds after the
                    // first. The status line is logged only once per streak.
                    unboundTicks++
                    if (unboundTicks == 1)
                        log("Shizuku 通道未绑定（running=${ShizukuShell.running()}，已授权=${ShizukuShell.hasPermission()}：${ShizukuShell.lastError.ifBlank { "无" }}）—— 按需绑定，等真要用 shell 再绑")
                    // If Shizuku is running and permitted, the code falls through to start(),
                    // whose spawn path calls ShizukuShell.ensureForUse before exec.
                    if (!ShizukuShell.running() || !ShizukuShell.hasPermission()) {
                        // 先前看着是「活」的狗忽然断开（bound=false）——连续几轮都断开，
                        // 不是瞬时抖动，才宣判一次「死亡」。
                        if (alive(ctx) && unboundTicks >= 3) {
                            stop(ctx, "Shizuku 通道断开（bound=false）"); unboundTicks = 0
                        }
                        return
                    }
                }
                unboundTicks = 0
                start(ctx, RunMode.ADB)
            }
            RunMode.ROOT -> {
                // Losing root stops only a watchdog that is still alive, so repeated ticks without
                // root do nothing further.
                if (!RootHost.hasRoot()) {
                    if (alive(ctx)) stop(ctx, "没有 root 权限")
                    return
                }
                start(ctx, RunMode.ROOT)
            }
            RunMode.NORMAL -> {
                if (alive(ctx)) stop(ctx, "运行模式已切到普通")
            }
        }
    }

    /** 运行模式/通道切换时先停掉旧看门狗并清掉状态，让新通道上的狗重新接管。 */
    private fun ensureChannel(ctx: Context, mode: RunMode) {
        // For example, with lastMode NORMAL and mode ADB, modeChanged is true: there is no live
        // root watchdog and last is NORMAL, so the stop goes via ADB. With lastMode ROOT and mode
        // ADB, the stop goes via ROOT.
        val d = dir(ctx) ?: return
        val st = readState(d)
        val pick = if (mode == RunMode.ROOT) "root" else "shell"
        val last = lastMode
        val modeChanged = last != null && last != mode
        // Catches a live watchdog on the other channel even when lastMode is null, as it is after
        // the app process restarts.
        val chanChanged = mode != RunMode.NORMAL && st.alive
            && st.channel.isNotBlank() && st.channel != pick
        if (!modeChanged && !chanChanged) return
        // 用旧狗所在的通道去停它：心跳新鲜的 root 狗走 root，否则走离开的旧模式，兜底 ADB
        val via = when {
            st.alive && st.channel == "root" -> RunMode.ROOT
            last != null && last != RunMode.NORMAL -> last
            else -> RunMode.ADB
        }
        val reason = when {
            chanChanged -> "看门狗通道与当前模式不一致（${st.channel} → $pick）"
            else -> "运行模式切换（${last?.label ?: "-"} → ${mode.label}）"
        }
        stop(ctx, reason, via)
        // Clearing state and heartbeat keeps start() from reading the old watchdog's paused or
        // running state on the new channel.
        clearState(ctx); unboundTicks = 0
    }

    // ========== 启动 / 停止 ==========

    private fun start(ctx: Context, mode: RunMode) {
        val d = dir(ctx) ?: return
        val st = readState(d)
        // Returns early when the script stopped at the limit, when it stopped for the off marker
        // while the setting is still off, or when a watchdog is already alive; a paused/user state
        // does not block.
        if ((st.state == "paused" && (st.reason == "limit" || (st.reason == "off" && !autoEnabled(ctx)))) || aliveNow(d, st)) return
        // 用户已点「停止全部」就别拉——等用户点「启动全部」再说。
        if (isUserStopped(ctx)) { if (!File(d, PAUSE).exists()) runCatching { File(d, PAUSE).writeText("user_stopped=1") }; return }
        d.mkdirs()
        // Logs the restart only when an earlier watchdog left a heartbeat or a state.
        if (st.hb > 0L || st.state != "off") log("看门狗已死（${deadWhy(d, st)}）：清掉状态并重新拉起")
        // Keeps the old reason, count and last relaunch time, but removes heartbeat and pid so
        // aliveNow fails until the new script writes them.
        markDead(d, mode, st)

        // 写脚本：先走直写；写不进去就在 root/shell 权限下重建目录再写一次。
        val script = File(d, SCRIPT)
        val tpl = scriptText(ctx, d, mode)
        if (runCatching { script.writeText(tpl) }.isFailure) {
            // Recreates the directory as world-writable under the shell or root user, so the app
            // process can write into it again.
            val fix = "rm -rf ${d.absolutePath} && mkdir -p ${d.absolutePath} && chmod 0777 ${d.absolutePath}"
            if (mode == RunMode.ADB) { ShizukuShell.ensureForUse(ctx); ShizukuShell.exec(fix) } else RootHost.sh(fix)
            d.mkdirs()
            if (runCatching { script.writeText(tpl) }.isFailure) {
                log("看门狗启动失败：脚本写不进去（${d.absolutePath}）"); return
            }
        }

        // The spawn command also removes this marker, so the script does not exit on its first
        // pass.
        runCatching { File(d, OFF).delete() }

        val spawned = spawnOnce(ctx, mode, d, script)
        if (!spawned) {
            // pid 没出现就隔 1 秒再拉一次，不用等下一轮
            log("看门狗启动失败：pid 不存在，重试一次")
            runCatching { Thread.sleep(1_000) }
            if (!spawnOnce(ctx, mode, d, script)) {
                log("看门狗启动失败：pid 不存在（重试后仍不存在，${d.absolutePath}）"); return
            }
        }
        log("看门狗已启动（${mode.label} 通道，pid ${pidOf(d)}，周期 ${PERIOD}s，${WINDOW_SEC / 60} 分钟内最多 $MAX_HITS 次）")
    }

    /** 拉起一次看门狗并等它的 pid 存在（500ms × 6 次）。 */
    private fun spawnOnce(ctx: Context, mode: RunMode, d: File, script: File): Boolean {
        // Kills any watchdog named in the pid file and removes pid and heartbeat, so the poll
        // below sees only the new process's pid. It then detaches the script with nohup and
        // setsid, appending its output to the run log; "echo spawned" shows the command reached
        // its end.
        val cmd = "cd ${d.absolutePath} && rm -f autopull.off; " +
            "P=\$(cat ${File(d, PID).absolutePath} 2>/dev/null); " +
            "${KILL_PID}rm -f ${File(d, PID).absolutePath} ${File(d, HB).absolutePath}; " +
            "nohup setsid sh ${script.absolutePath} </dev/null >>${File(d, RUNLOG).absolutePath} 2>&1 & echo spawned"
        runCatching {
            val r = if (mode == RunMode.ADB) { ShizukuShell.ensureForUse(ctx); ShizukuShell.exec(cmd) }
            else RootHost.sh(cmd).out
            if (!r.contains("spawned")) log("看门狗启动失败：${r.trim()}")
        }
        val ch = if (mode == RunMode.ROOT) "root" else "shell"
        // Polls six times at 500 ms, about 3 seconds in all. Success needs the pid file, which is
        // the script's first write, and a kill -0 that answers over the channel.
        repeat(6) {
            runCatching { Thread.sleep(500) }
            val pid = pidOf(d)
            if (pid.isNotBlank() && kill0(pid, ch)) return true
        }
        return false
    }

    /** 停止看门狗（写 off 标记 + kill 看门狗进程）。
     * via：指定用哪个通道动手；为空时按当前保存的运行模式。 */
    private fun stop(ctx: Context, reason: String, via: RunMode? = null) {
        val d = dir(ctx) ?: return
        val off = File(d, OFF)
        // already is true when the off marker already holds this exact reason. If the watchdog is
        // also not alive, the kill is skipped, so repeated ticks with the setting off neither
        // rerun shell commands nor log again.
        val already = off.exists() && runCatching { off.readText() }.getOrNull() == reason
        runCatching { off.writeText(reason) }
        if (already && !alive(ctx)) return
        val mode = via ?: (ModeStore.get(ctx))
        // The bracket in 'watch[d]og.sh' keeps pkill -f from matching the shell whose command line
        // contains the pattern itself.
        val cmd = "P=\$(cat ${File(d, PID).absolutePath} 2>/dev/null); " +
            "${KILL_PID}pkill -9 -f 'autopull/watch[d]og.sh' 2>/dev/null; echo done"
        var handled = false
        runCatching {
            if (mode == RunMode.ADB && ShizukuShell.bound) { ShizukuShell.exec(cmd); handled = true }
            else if (mode == RunMode.ROOT) { RootHost.sh(cmd); handled = true }
        }
        // If the chosen channel was unusable, root is still tried whenever RootHost.known()
        // reports true.
        if (!handled && RootHost.known() == true) runCatching { RootHost.sh(cmd) }
        if (!already) log("看门狗已停止（$reason）")
    }

    /**
     * Removes only state and heartbeat; the pid and off files stay for stop() and the script to
     * act on.
     */
    private fun clearState(ctx: Context) {
        val d = dir(ctx) ?: return
        runCatching { File(d, STATE).delete() }
        runCatching { File(d, HB).delete() }
    }

    // ========== 底层判定 ==========

    private fun channelReady() = ShizukuShell.bound && ShizukuShell.running()

    private fun alive(ctx: Context): Boolean {
        val d = dir(ctx) ?: return false
        return aliveNow(d)
    }

    /** 看门狗通道是否真在运行：state==running + 心跳新鲜 + pid 存活。 */
    private fun aliveNow(d: File, st: State = readState(d)): Boolean {
        if (st.state != "running") return false
        if (!st.alive) return false
        val pid = pidOf(d)
        if (pid.isBlank()) return false
        // On the shell channel with Shizuku unbound, the heartbeat alone is trusted, because kill
        // -0 could then only go through root. A root channel always needs kill -0 to answer.
        if (st.channel == "root" || !ShizukuShell.bound) {
            // root 通道：可直接探活，探不了再信心跳
            return if (st.channel != "root") true else kill0(pid, st.channel)
        }
        return kill0(pid, st.channel)
    }

    /** kill -0 探活：root 通道优先走 root，其余走 Shizuku，再退回 root。 */
    private fun kill0(pid: String, channel: String): Boolean {
        if (pid.isBlank()) return false
        // pid 文件谁都能写，只接受纯数字再拼进 shell 命令
        if (!pid.all { it.isDigit() }) return false
        val cmd = "kill -0 $pid 2>/dev/null && echo alive || echo gone"
        val out = runCatching {
            // Routing: a root channel uses su if root is available, otherwise Shizuku. A shell
            // channel uses Shizuku, then root if known. No usable channel gives empty output,
            // which counts as dead.
            if (channel == "root" && RootHost.hasRoot()) RootHost.sh(cmd).out
            else if (channel == "root") { if (ShizukuShell.bound) ShizukuShell.exec(cmd) else "" }
            else { if (ShizukuShell.bound) ShizukuShell.exec(cmd) else if (RootHost.known() == true) RootHost.sh(cmd).out else "" }
        }.getOrDefault("")
        return out.contains("alive")
    }

    /**
     * Returns an empty string when the pid file is missing or unreadable, and every caller treats
     * that as dead.
     */
    private fun pidOf(d: File): String = runCatching { File(d, PID).readText().trim() }.getOrDefault("")

    // ========== 辅助 ==========

    private fun deadWhy(d: File, st: State): String {
        val pid = pidOf(d); val pidStr = if (pid.isBlank()) "pid 未知" else "pid $pid"
        // age is -1 when there is no heartbeat; for example, a heartbeat written 150 seconds ago
        // gives "心跳 150s 没更新".
        val age = if (st.hb <= 0) -1L else (System.currentTimeMillis() / 1000L) - st.hb
        return when {
            st.state == "dead" -> "上一次没起来（state=dead），$pidStr"
            st.state != "running" -> "state=${st.state}${if (st.reason != "none") "/${st.reason}" else ""}，$pidStr"
            !st.alive -> "心跳 ${age}s 没更新（超过 120s），$pidStr"
            else -> "$pidStr 不存在"
        }
    }

    /** 拉起前先在状态文件里标上「死了」。 */
    private fun markDead(d: File, mode: RunMode, st: State) {
        val ch = if (mode == RunMode.ROOT) "root" else "shell"
        // The reason is carried over so the previous stop cause survives the dead marker.
        val reason = if (st.reason != "none") st.reason else "dead"
        runCatching {
            File(d, STATE).writeText(
                "state=dead\nreason=$reason\ncount=${st.count}\nsince=0\n" +
                "last=${st.last}\nchannel=$ch\npid=\n"
            )
        }
        runCatching { File(d, HB).delete() }
        runCatching { File(d, PID).delete() }
    }

    /**
     * Returns null when getExternalFilesDir is null, which turns every operation in this object
     * into a no-op.
     */
    private fun dir(ctx: Context): File? = ctx.getExternalFilesDir(null)?.let { File(it, "autopull") }

    private fun readState(d: File): State {
        val f = File(d, STATE)
        if (!f.exists()) return State()
        val map = runCatching {
            // Lines without '=' or starting with '=' are skipped, and a repeated key keeps its
            // last value because toMap keeps later entries.
            f.readLines().mapNotNull { line -> val i = line.indexOf('='); if (i <= 0) null else line.substring(0, i) to line.substring(i + 1) }.toMap()
        }.getOrNull() ?: return State()
        return State(
            state = map["state"] ?: "off",
            reason = map["reason"] ?: "none",
            count = map["count"]?.toIntOrNull() ?: 0,
            last = map["last"]?.toLongOrNull() ?: 0L,
            hb = runCatching { File(d, HB).readText().trim().toLong() }.getOrDefault(0L),
            channel = map["channel"] ?: ""
        )
    }

    private fun clock(sec: Long): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(sec * 1000))

    /**
     * alive is derived from the heartbeat file: hb written 30 seconds ago is alive, 120 or more
     * seconds ago is not, and a missing heartbeat (0) is never alive.
     */
    data class State(
        val state: String = "off", val reason: String = "none", val count: Int = 0,
        val last: Long = 0L, val hb: Long = 0L, val channel: String = ""
    ) { val alive: Boolean get() = hb > 0 && (System.currentTimeMillis() / 1000L) - hb < 120 }

    private fun log(m: String) {
        Log.i(TAG, PREFIX + m)
        // Until appCtx is set and the directory exists, messages go only to logcat; the script
        // chmods the log file to 0666 so these appends can reach it.
        val d = appCtx?.let { dir(it) } ?: return
        if (!d.exists()) return
        val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        runCatching { File(d, LOGFILE).appendText("$stamp $PREFIX$m\n") }
    }

    private fun scriptText(ctx: Context, d: File, mode: RunMode): String {
        val pkg = ctx.packageName
        val ch = if (mode == RunMode.ROOT) "root" else "shell"
        val via = if (mode == RunMode.ROOT) "su" else "shell"
        // Placeholders are filled first, then § becomes $. The template writes shell variables as
        // § so Kotlin string interpolation leaves them alone; for example, §§ becomes $$, the
        // script's own pid.
        return TPL.replace("@PKG@", pkg)
            .replace("@ACT@", "com.dalralor.andbna.MainActivity")
            .replace("@DIR@", d.absolutePath)
            .replace("@CH@", ch).replace("@VIA@", via)
            .replace("@PERIOD@", PERIOD.toString())
            .replace("@MAX@", MAX_HITS.toString())
            .replace("@WIN@", WINDOW_SEC.toString())
            .replace("§", "\$")
    }

    /**
     * Each pass, the script exits if another pid has taken the pid file or if the off marker
     * exists, and skips relaunching while the pause marker exists. Otherwise it resets the count
     * after two alive checks in a row, or starts BotService via am start-foreground-service and
     * adds to the count. The heartbeat is written at the end of every pass.
     */
    private val TPL = """
#!/system/bin/sh
# AndbnA 自动拉回看门狗（由 App 生成，每次启用都会覆盖，手改无效）
PKG=@PKG@
ACT=@ACT@
DIR=@DIR@
CH=@CH@
LOG=§DIR/autopull.log
STATE=§DIR/autopull.state
OFF=§DIR/autopull.off
PAUSE=§DIR/autopull.pause
PIDF=§DIR/autopull.pid
HB=§DIR/autopull.hb
PERIOD=@PERIOD@
MAX=@MAX@
WIN=@WIN@

COUNT=0
SINCE=0
LAST=0
REASON=none
PAUSE_SEEN=0
ALIVE=0

echo §§ > "§PIDF"
: >> "§LOG" 2>/dev/null
# 日志文件是 shell 建的：放开写权限，App 侧才能把同一行「自动拉回：…」也写进来
chmod 0666 "§LOG" 2>/dev/null
date +%s > "§HB"
chmod 0666 "§HB" 2>/dev/null

al() {
  echo "§(date '+%m-%d %H:%M:%S') 自动拉回：§1" >> "§LOG"
  /system/bin/log -t AndbnA "自动拉回：§1" >/dev/null 2>&1
  chmod 0666 "§LOG" 2>/dev/null
}

write_state() {
  {
    echo "state=§1"
    echo "reason=§REASON"
    echo "count=§COUNT"
    echo "since=§SINCE"
    echo "last=§LAST"
    echo "channel=§CH"
    echo "pid=§§"
  } > "§STATE"
  chmod 0666 "§STATE" 2>/dev/null
}

al "看门狗已启动（§CH 通道，周期 §{PERIOD}s，§((WIN/60)) 分钟内最多 §MAX 次）"
write_state running

while :; do
  # 同一时刻只允许一份看门狗：pid 文件里不是自己就退出（后起的赢）
  if [ -f "§PIDF" ]; then
    OTH=§(cat "§PIDF" 2>/dev/null)
    if [ -n "§OTH" ] && [ "§OTH" != "§§" ]; then
      al "检测到新的看门狗（pid §OTH），本进程退出"
      exit 0
    fi
  fi
  # 活下来就每轮抢注一次：外面（设置页关掉 / 换模式）永远按 pid 文件杀得掉这一个
  echo §§ > "§PIDF"
  chmod 0666 "§PIDF" 2>/dev/null
  if [ -f "§OFF" ]; then
    REASON=off
    write_state paused
    rm -f "§PIDF"
    al "看门狗已停止（§(cat "§OFF" 2>/dev/null)）"
    exit 0
  fi
  if [ -f "§PAUSE" ]; then
    if [ "§PAUSE_SEEN" = "0" ]; then
      PAUSE_SEEN=1
      REASON=user
      write_state paused
      al "用户已停止全部，本轮不拉回"
    fi
  else
    if [ "§PAUSE_SEEN" = "1" ]; then
      PAUSE_SEEN=0
      REASON=none
      al "用户已重新启动，恢复拉回"
    fi
    if pidof "§PKG" >/dev/null 2>&1; then
      ALIVE=§((ALIVE + 1))
      if [ "§COUNT" -gt 0 ] && [ "§ALIVE" -ge 2 ]; then
        COUNT=0
        SINCE=0
        write_state running
        al "运行已稳定，计数重置"
      fi
    else
      ALIVE=0
      NOW=§(date +%s)
      if [ "§COUNT" -gt 0 ] && [ §((NOW - SINCE)) -ge "§WIN" ]; then
        COUNT=0
        SINCE=0
      fi
      if [ "§COUNT" -ge "§MAX" ]; then
        REASON=limit
        write_state paused
        rm -f "§PIDF"
        al "已达上限，暂停"
        exit 0
      fi
      if [ "§COUNT" -eq 0 ]; then SINCE=§NOW; fi
      COUNT=§((COUNT + 1))
      LAST=§NOW
      am start-foreground-service -n "§PKG/com.dalralor.andbna.local.BotService" -a com.dalralor.andbna.START_LOCAL >/dev/null 2>&1
      write_state running
      al "已通过 @VIA@ 拉起（第 §{COUNT} 次）"
    fi
  fi
  date +%s > "§HB"
  sleep "§PERIOD"
done
"""
}
