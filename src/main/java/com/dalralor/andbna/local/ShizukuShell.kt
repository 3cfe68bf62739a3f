/*
 * Runs shell commands in a separate ":shell" process started through Shizuku's UserService, and
 * handles the three steps that come first: getting Shizuku's binder, getting its permission, and
 * binding the service. ensureAuthorized chains these steps: waitForBinder, then requestPermission,
 * then bindAndAwait, which calls bind. exec then sends each command through the stored remote
 * interface. The state is shared across threads through volatile fields: remote, which drives
 * bound; the binding flags; and lastError, which the Boolean entry points fill in so callers can
 * tell the user why something failed. In root mode, bind refuses to bind except during the 120 s
 * window that ensureAuthorized opens.
 */
package com.dalralor.andbna.local

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuProvider

/** 经 Shizuku 的 UserService（:shell 进程）执行 shell 命令；负责等 binder、申请授权和绑定。 */
object ShizukuShell {

    /**
     * Passed to Shizuku.requestPermission, but resultListener ignores the request code, so any
     * result settles every pending request.
     */
    const val REQ_CODE = 1001

    private const val TAG = "ShizukuShell"

    /** Shizuku 的 API 权限，用来判断本应用是否被它授权过 */
    private const val API_PERMISSION = "moe.shizuku.manager.permission.API_V23"

    /** 等 Shizuku 回 binder 的上限 */
    const val BINDER_TIMEOUT_MS = 5_000L

    /** 等 bindUserService 连上 :shell 进程的上限 */
    const val BIND_TIMEOUT_MS = 4_000L

    /**
     * rootModeNow reads this. While it is null, root mode counts as off, so bind is never blocked
     * by the root-mode gate.
     */
    @Volatile var appCtx: Context? = null

    /** binder 没回时，按本机 Shizuku 的安装情况与版本给出建议：没装→先装；拿到过 binder 又断→与当前系统不兼容；
     *  API 36+ 且授权过→服务大概率启动后又退出了。 */
    fun notRunningAdvice(ctx: Context): String {
        val api = Build.VERSION.SDK_INT
        val sv = shizukuVersion(ctx)
        // A null versionName also ends up blank, so an install whose version cannot be read gets
        // the same "not installed" advice.
        if (sv.isBlank()) return "本机没有 Shizuku App：先装 Shizuku 并启动它的服务（打开 Shizuku App），再回来点一次"
        // everGotBinder is set only by binderReceivedListener and is never reset. After any binder
        // has arrived in this process, this message takes priority over the two below.
        if (everGotBinder) return "Shizuku（$sv）把通道交给过本应用，随后服务进程就没了：这是 Shizuku 与当前系统（API $api）不兼容，不是本应用的问题。换用支持当前系统的新版 Shizuku（13.5/13.6 在 Android 16/17 上会因 IProcessObserver 新增方法直接崩溃），或者改用 root 模式"
        if (api >= 36 && authorizedBefore(ctx)) return "Shizuku（$sv）已授权过本应用，但服务进程不在：请确认它真的起来了；如果启动后很快就消失，说明 Shizuku 与 Android API $api 不兼容（13.5/13.6 的服务端会被系统新回调打崩），需要换支持当前系统的版本（≥13.7），否则只能用 root 模式"
        return "Shizuku 服务没在跑：打开 Shizuku App 点「启动」，或用 adb 执行 start.sh，再回来点一次"
    }

    /** Shizuku App 的 versionName；没装或读不到时为空串 */
    private fun shizukuVersion(ctx: Context): String =
        try {
            // Any Throwable, including the not-found case, gives "", which notRunningAdvice treats
            // as not installed.
            ctx.packageManager.getPackageInfo("moe.shizuku.privileged.api", 0).versionName ?: ""
        } catch (t: Throwable) {
            ""
        }

    /**
     * Any exception from the permission check counts as not authorized.
     */
    private fun authorizedBefore(ctx: Context): Boolean = runCatching {
        ctx.checkSelfPermission(API_PERMISSION) == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /** 当前 UserService 的 binder（未连上为 null）。 */
    @Volatile private var remote: IUserService? = null

    /** 等 binder 的回调；收到或断开时由 [finishBinderWait] 一次性通知并清空。 */
    internal val binderWaiters = CopyOnWriteArrayList<(Boolean) -> Unit>()
    /**
     * Registered once by startBinderListening. It releases every binder waiter with true.
     */
    private val binderReceivedListener = Shizuku.OnBinderReceivedListener {
        everGotBinder = true
        Log.i(TAG, "Shizuku 回调：收到 binder")
        finishBinderWait(true)
    }
    /**
     * Clearing remote makes bound false at once. Waiters are released with false, and lastError
     * keeps the died reason for later callers.
     */
    private val binderDeadListener = Shizuku.OnBinderDeadListener {
        binderDied = true
        lastError = BINDER_DIED_REASON
        Log.w(TAG, "Shizuku 回调：binder 断开（服务进程没了）→ 状态降级为未连接")
        remote = null
        finishBinderWait(false)
    }

    /** 本进程是否拿到过 binder */
    @Volatile private var everGotBinder = false

    /** binder 断开过（Shizuku 服务进程退出） */
    @Volatile private var binderDied = false

    /** binder 收到/断开监听是否已注册（见 [startBinderListening]）。 */
    @Volatile private var binderListening = false

    /** 最近一次动作的失败原因（没有时为空串），供只返回布尔的入口向用户说明原因。 */
    @Volatile var lastError: String = ""
        private set

    const val BINDER_DIED_REASON = "Shizuku 服务已退出（binder 断开）：授权是拿到了，但服务进程不在了——常见于 Shizuku 与当前 Android 版本不兼容"
    const val BINDER_DIED_HINT = "重启 Shizuku（Shizuku App 里点「重新启动」，或用 adb 再跑一次 start.sh）后回来重试；如果它启动后很快就退出，说明 Shizuku 与当前 Android 版本不兼容，需要换支持当前系统的版本（≥13.7）"
    const val NOT_RUNNING_HINT = "建议使用 Shizuku 13.7 及以上版本（旧版在 Android 17 上服务会自行退出）；换过版本后要重启本 App 才会重新绑定"

    // ---------- binder ----------

    fun running(): Boolean = try {
        // Any Throwable counts as not running, so state(), hasPermission() and the polling loops
        // never throw from here.
        Shizuku.pingBinder()
    } catch (t: Throwable) {
        Log.w(TAG, "pingBinder 失败：${t.message}")
        false
    }

    /**
     * binder 已在手时直接回 true；否则注册监听、向 Shizuku 要 binder，并在主线程每 100ms 检查一次，
     * 收到回调或超过 [BINDER_TIMEOUT_MS] 后结束。
     *
     * @param onReady true=binder 通；无论成败只回调一次。
     */
    private fun waitForBinder(ctx: Context, onReady: (Boolean) -> Unit) {
        // The fast path calls onReady synchronously on the caller's thread. Every other path calls
        // it from the main looper or from a Shizuku callback.
        if (running()) { onReady(true); return }
        // 回调与轮询谁先到都只通知一次
        val fired = AtomicBoolean(false)
        // Both finishBinderWait (from a Shizuku callback) and the poll below can call this
        // listener. compareAndSet lets only the first result through.
        val listener: (Boolean) -> Unit = { ok -> if (fired.compareAndSet(false, true)) onReady(ok) }
        // The waiter is added before listening starts and before the binder request, so a binder
        // that arrives immediately still finds it.
        binderWaiters.add(listener)
        startBinderListening()
        requestBinder(ctx)
        val start = SystemClock.uptimeMillis()
        // The first check runs at 100 ms, and then one check every 100 ms. A binder that never
        // comes ends the poll after about 50 checks, at 5000 ms. If a callback already fired, the
        // poll keeps running, but its result is dropped by fired.
        val h = android.os.Handler(android.os.Looper.getMainLooper())
        h.postDelayed(object : Runnable {
            override fun run() {
                val rn = running()
                val elapsed = SystemClock.uptimeMillis() - start
                if (rn || elapsed >= BINDER_TIMEOUT_MS) {
                    binderWaiters.remove(listener)
                    // lastError is overwritten only on timeout, which replaces any message left by
                    // requestBinder.
                    if (!rn) lastError = "Shizuku 没回 binder（等了 ${elapsed}ms）：服务没在跑，或本应用没被 Shizuku 授权"
                    Log.i(TAG, "等 binder：running=$rn，耗时=${elapsed}ms")
                    listener(rn)
                } else {
                    h.postDelayed(this, 100L)
                }
            }
        }, 100L)
    }

    /** [waitForBinder] 的阻塞版：在调用线程上最多等 [BINDER_TIMEOUT_MS]。 */
    private fun awaitBinderBlocking(ctx: Context): Boolean {
        // Blocks the calling thread for up to BINDER_TIMEOUT_MS.
        if (running()) return true
        val latch = CountDownLatch(1)
        val listener: (Boolean) -> Unit = { latch.countDown() }
        binderWaiters.add(listener)
        startBinderListening()
        requestBinder(ctx)
        val start = SystemClock.uptimeMillis()
        try {
            // The loop stops on timeout, when running() turns true, or when a callback counts down
            // the latch. The 50 ms waits let running() be checked again even if no callback comes.
            while (SystemClock.uptimeMillis() - start < BINDER_TIMEOUT_MS && !running() && latch.count != 0L) {
                latch.await(50L, TimeUnit.MILLISECONDS)
            }
        } catch (e: InterruptedException) {
            // The interrupt flag is restored, and the method falls through to the final running()
            // check instead of throwing.
            Thread.currentThread().interrupt()
        } finally {
            binderWaiters.remove(listener)
        }
        val elapsed = SystemClock.uptimeMillis() - start
        // The return value is the final ping, not the callback value, so a dead-binder callback
        // (false) still returns whatever pingBinder reports.
        val rn = running()
        Log.i(TAG, "等 binder（阻塞版）：running=$rn，耗时=${elapsed}ms")
        return rn
    }

    /** 注册 binder 收到/断开监听，使 Shizuku 任何时候发来的 binder 都能接住。进程内只注册一次；失败不抛。 */
    private fun startBinderListening() {
        if (binderListening) return
        // The flag is set before registering. On failure it is reset, so the next wait tries to
        // register again.
        binderListening = true
        try {
            Shizuku.addBinderReceivedListener(binderReceivedListener)
            Shizuku.addBinderDeadListener(binderDeadListener)
        } catch (t: Throwable) {
            binderListening = false
            Log.w(TAG, "注册 binder 回调失败：${t.message}")
        }
    }

    private fun finishBinderWait(ok: Boolean) {
        // The list is copied and cleared before the callbacks run, so each waiter registered at
        // this moment is called once for this event.
        val w = binderWaiters.toList(); binderWaiters.clear()
        w.forEach { it(ok) }
    }

    /** 以非 provider 进程的方式向 Shizuku 要 binder，结果经 binder 收到监听回来。 */
    private fun requestBinder(ctx: Context) {
        try {
            // A failure is recorded in lastError, but the caller's wait still runs until the
            // binder arrives or the timeout is reached.
            ShizukuProvider.requestBinderForNonProviderProcess(ctx)
            Log.i(TAG, "已向 Shizuku 请求 binder（authority=${ctx.packageName}.shizuku），等回调")
        } catch (t: Throwable) {
            Log.w(TAG, "主动要 binder 抛异常：${t.message}")
            lastError = "向 Shizuku 要通道失败：${t.message}"
        }
    }

    // ---------- :shell 进程 ----------

    private fun argsFor(pkg: String, debuggable: Boolean): Shizuku.UserServiceArgs =
        Shizuku.UserServiceArgs(ComponentName(pkg, UserService::class.java.name))
            .daemon(false)
            .processNameSuffix("shell")
            .debuggable(debuggable)
            .version(1)

    /**
     * Needs running() first, so the result is false whenever Shizuku is down. Exceptions also give
     * false.
     */
    fun hasPermission(): Boolean = runCatching {
        running() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /** 不等 binder 的状态快照。 */
    fun state(): ShizukuState = when {
        // NOT_RUNNING is checked first, so DENIED means Shizuku answers but has not granted this
        // app.
        !running() -> ShizukuState.NOT_RUNNING
        hasPermission() -> ShizukuState.GRANTED
        else -> ShizukuState.DENIED
    }

    /** 先阻塞等 binder 再给出状态；会阻塞调用线程。 */
    fun state(ctx: Context): ShizukuState = when {
        // May block for up to 5000 ms while waiting for the binder.
        !awaitBinderBlocking(ctx) -> ShizukuState.NOT_RUNNING
        hasPermission() -> ShizukuState.GRANTED
        else -> ShizukuState.DENIED
    }

    /**
     * 等 binder → 申请授权 → 绑定 UserService，结果在主线程回调一次。
     */
    fun ensureAuthorized(ctx: Context, onResult: (ShizukuResult) -> Unit) {
        val pkg = ctx.packageName
        // 用户主动操作后 120s 内，root 模式也放行 bind
        userIntentUntil = System.currentTimeMillis() + 120_000L
        // Each step starts the next from its callback. Every failure ends the chain with exactly
        // one onMain result.
        waitForBinder(ctx) { hasBinder ->
            if (!hasBinder) {
                // A more specific lastError from requestBinder or the timeout is kept, not
                // replaced.
                if (lastError.isBlank()) lastError = "Shizuku 没连上：服务没启动，或本应用还没在 Shizuku 里被授权"
                Log.w(TAG, "Shizuku 授权：NOT_RUNNING（${lastError}）")
                onMain(ShizukuResult(ShizukuState.NOT_RUNNING, false, lastError, notRunningAdvice(ctx)), onResult); return@waitForBinder
            }
            requestPermission { granted ->
                if (!granted) {
                    // The reason comes from lastError as set by requestPermission or
                    // resultListener, with a fallback if that is blank.
                    val reason = lastError.ifBlank { "Shizuku 授权被拒绝" }
                    Log.w(TAG, "Shizuku 授权：DENIED（$reason）")
                    onMain(ShizukuResult(ShizukuState.DENIED, false, reason), onResult); return@requestPermission
                }
                Log.i(TAG, "Shizuku 授权：GRANTED")
                bindAndAwait(pkg) { ok ->
                    if (ok) {
                        Log.i(TAG, "Shizuku 绑定：bound=true")
                        onMain(ShizukuResult(ShizukuState.GRANTED, true), onResult)
                } else if (!running()) {
                    // 已授权但 binder 已死：给出重启 Shizuku 的建议
                    Log.w(TAG, "Shizuku 绑定：bound=false（GRANTED 但 binder 已死：$lastError）")
                    // Shizuku is no longer running, so lastError holds BINDER_DIED_REASON, either
                    // from bindAndAwait's timeout or from the dead listener.
                    onMain(ShizukuResult(ShizukuState.GRANTED, false, lastError, BINDER_DIED_HINT), onResult); return@bindAndAwait
                } else {
                    val why = lastError.ifBlank { "UserService 没连上（需 Shizuku v13+）" }
                    Log.w(TAG, "Shizuku 绑定：bound=false（$why）")
                    onMain(ShizukuResult(ShizukuState.GRANTED, false, why), onResult)
                }
                }
            }
        }
    }

    /** 在主线程发起绑定，每 150ms 检查一次是否连上，最多等 [BIND_TIMEOUT_MS]。 */
    private fun bindAndAwait(pkg: String, onBound: (Boolean) -> Unit) {
        // Already bound answers at once. Otherwise bind and all polling run on the main looper.
        if (bound) { onBound(true); return }
        val main = Handler(Looper.getMainLooper())
        main.post {
            // bind may return without doing anything (root gate, or a bind already in progress).
            // The poll then simply waits for the connection or the deadline.
            bind(pkg)
            // With 4000 ms and checks every 150 ms, there are about 26 checks before giving up.
            val deadline = SystemClock.uptimeMillis() + BIND_TIMEOUT_MS
            main.postDelayed(object : Runnable {
                override fun run() {
                    if (bound) { onBound(true); return }
                    if (SystemClock.uptimeMillis() >= deadline) {
                        // The failure reason depends on whether Shizuku still answers at the
                        // deadline.
                        lastError = if (!running()) BINDER_DIED_REASON
                        else "绑定 UserService 超时：Shizuku 在跑且已授权，但 shell 服务没起来（需 v13+）"
                        onBound(false); return
                    }
                    main.postDelayed(this, 150L)
                }
            }, 150L)
        }
    }

    /** 切到 ADB 模式：绑定成功才落盘 ADB，并在后台加电池白名单；失败则退出 ADB 模式。 */
    fun switchToAdb(ctx: Context, onResult: (ShizukuResult) -> Unit) {
        ensureAuthorized(ctx) { r ->
            if (r.ok) {
                // ADB mode is saved only after a successful bind.
                ModeStore.set(ctx, RunMode.ADB)
                Log.i(TAG, "运行模式 → ADB（绑定成功，已落盘）")
                val pkg = ctx.packageName
                // 白名单命令走 binder，放到后台线程
                Thread {
                    Log.i(TAG, "ADB 模式已加电池白名单：" + whitelist(pkg).replace("\n", " "))
                    PullBack.poke(ctx.applicationContext)
                }.start()
            } else {
                // Only an ADB mode is reset to NORMAL. Any other saved mode is kept as it is.
                if (ModeStore.get(ctx) == RunMode.ADB) ModeStore.set(ctx, RunMode.NORMAL)
                val label = ModeStore.get(ctx)?.label ?: "未选"
                Log.w(TAG, "运行模式保持「$label」：ADB 未生效（${r.reason}）")
            }
            onResult(r)
        }
    }

    /** 请求 Shizuku 授权；结果在主线程回调。 */
    fun requestPermission(onResult: (Boolean) -> Unit) {
        // Both early answers still go through deliver, so the result arrives on the main thread.
        if (hasPermission()) { deliver(onResult, true); return }
        if (!running()) {
            lastError = "Shizuku 没在运行：先装 Shizuku 并启动它（打开 Shizuku App 或 adb 启动服务），再回来申请授权"
            deliver(onResult, false); return
        }
        // The callback is added before the listener is registered and the request is sent, so a
        // quick result cannot miss it.
        pending.add(onResult)
        startListening()
        // On failure, only this callback is removed. The listener stays registered while other
        // requests are still waiting.
        runCatching { Shizuku.requestPermission(REQ_CODE) }.onFailure {
            lastError = "申请授权失败：${it.message}"
            pending.remove(onResult); if (pending.isEmpty()) stopListening()
            deliver(onResult, false)
        }
    }

    // ---------- 授权回调（申请时挂上，收到结果即摘）----------

    private val pending = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /**
     * One result settles every pending callback, and the listener is then removed.
     */
    private val resultListener = Shizuku.OnRequestPermissionResultListener { _, grant ->
        val ok = grant == PackageManager.PERMISSION_GRANTED
        if (!ok) lastError = "Shizuku 授权被拒绝"
        val w = pending.toList(); pending.clear(); stopListening()
        w.forEach { deliver(it, ok) }
    }

    @Volatile private var listening = false
    private fun startListening() {
        if (listening) return
        listening = true
        runCatching { Shizuku.addRequestPermissionResultListener(resultListener) }.onFailure {
            listening = false; lastError = "注册授权回调失败：${it.message}"
        }
    }
    private fun stopListening() {
        if (!listening) return
        listening = false
        runCatching { Shizuku.removeRequestPermissionResultListener(resultListener) }
    }

    // ---------- 主线程回调投递 ----------

    private fun <T> onMain(value: T, cb: (T) -> Unit) {
        val main = Looper.getMainLooper()
        // On the main thread the callback runs inline, so results can reach the caller before the
        // requesting call returns.
        if (Looper.myLooper() == main) cb(value) else android.os.Handler(main).post { cb(value) }
    }
    private fun deliver(cb: (Boolean) -> Unit, ok: Boolean) = onMain(ok, cb)

    // ---------- 模式 + UserService 绑定 ----------

    private fun rootModeNow(): Boolean {
        val ctx = appCtx ?: return false
        return ModeStore.get(ctx) == RunMode.ROOT
    }

    /** 用户主动操作的放行截止时刻（见 [ensureAuthorized]）。 */
    @Volatile private var userIntentUntil = 0L

    /**
     * Keeps the same args and connection pair that bindUserService received, so unbind can pass
     * them back.
     */
    @Volatile private var binding: Binding? = null

    private class Binding(
        val args: Shizuku.UserServiceArgs,
        val conn: ServiceConnection,
    )

    /** 已发起绑定、尚未连上；防止重复绑定。 */
    @Volatile private var bindingInFlight: Boolean = false
    /**
     * Wall-clock time in ms when the current bind started. bind compares it against a 3000 ms
     * window.
     */
    @Volatile private var bindingSince = 0L

    /**
     * Depends only on remote, which onServiceConnected sets and which disconnect, the dead
     * listener, unbind and invalidate clear.
     */
    val bound: Boolean get() = remote != null

    /**
     * 绑定 :shell 进程的 UserService。root 模式下除非处于用户主动操作的放行期内，否则不绑；
     * 已连上或正在绑定（3 秒内）时不重复发起；发起 3 秒还没连上的绑定作废重绑。
     */
    fun bind(pkg: String, debuggable: Boolean = true) {
        if (rootModeNow() && System.currentTimeMillis() > userIntentUntil) { Log.i(TAG, "root 模式不绑 Shizuku：bind 被硬门拦下（pkg=$pkg）"); return }
        // Example: a bind started at t. A call at t+2 s returns here; a call at t+3.5 s drops the
        // old bind and starts a new one.
        if (bound || (bindingInFlight && System.currentTimeMillis() - bindingSince < 3_000L)) return
        if (bindingInFlight) unbind("绑定超时，重新绑定")
        val args = argsFor(pkg, debuggable)
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                bindingInFlight = false
                // remote stays null if the binder is null or the conversion fails. bindingInFlight
                // is cleared in both cases, so the next bind starts fresh.
                remote =
                    runCatching { binder?.let { IUserService.Stub.asInterface(it) } }
                        .onFailure { lastError = "转接 binder 失败：${it.message}" }
                        .getOrNull()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                bindingInFlight = false
                remote = null
            }
        }
        // Stored before bindUserService, so unbind can still reach a bind that is still
        // connecting.
        binding = Binding(args, conn)
        bindingInFlight = true; bindingSince = System.currentTimeMillis()
        try { Shizuku.bindUserService(args, conn); Log.i(TAG, "bindUserService：开始绑定（pkg=$pkg，processNameSuffix=shell）") }
        catch (t: Throwable) { bindingInFlight = false; binding = null; lastError = "绑定 UserService 失败：${t.message}"; Log.w(TAG, "bindUserService 失败：${t.message}") }
    }

    /** 解绑 UserService（不 destroy），并清空绑定状态。返回 true=确有绑定且已解开；false=本就没绑或解绑失败。 */
    fun unbind(reason: String): Boolean {
        // Local state is cleared before Shizuku is called, so it is reset even if
        // unbindUserService throws.
        val b = binding
        binding = null
        bindingInFlight = false
        remote = null
        if (b == null) return false
        return try {
            Shizuku.unbindUserService(b.args, b.conn, false)
            Log.i(TAG, "已解绑 UserService（$reason）")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "解绑 UserService 失败（$reason）：${t.message}")
            false
        }
    }

    /** 按当前模式自动绑定：root 模式不绑（返回 false），否则用本应用包名绑定。 */
    fun bindAuto(ctx: Context, debuggable: Boolean = true): Boolean {
        // Reads the mode straight from ctx, with no user-intent window. bind's own gate may still
        // block after this.
        if (ModeStore.get(ctx) == RunMode.ROOT) {
            Log.i(TAG, "root 模式不绑 Shizuku：跳过自动绑定（不产生 :shell 进程）")
            return false
        }
        val pkg = ctx.packageName
        // true only means a bind was attempted. bind may still return early without binding.
        bind(pkg, debuggable)
        return true
    }

    /**
     * 使用前保证 UserService 绑上：若 Shizuku 可用但没绑，主动绑一次并最多等 [waitMs]。返回最终 bound。
     */
    fun ensureForUse(ctx: Context, waitMs: Long = 3_000L): Boolean {
        // Polls every 120 ms on the calling thread. With the default 3000 ms, that is about 25
        // checks.
        if (bound && running()) return true
        if (!running() || !hasPermission()) {
            lastError = "Shizuku 不可用（running=${running()}，已授权=${hasPermission()}）"
            return false
        }
        bindAuto(ctx)
        val until = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < until) {
            if (bound) return true
            runCatching { Thread.sleep(120) }
        }
        return bound
    }

    fun exec(cmd: String): String {
        // Errors come back as text in the same string as command output, and a null result becomes
        // "".
        val r = remote ?: return "UserService 没连上"
        return runCatching { r.exec(cmd) ?: "" }.getOrElse { "执行异常：${it.message}" }
    }

    /**
     * The trailing echo makes the output end with "done" even when dumpsys prints nothing.
     */
    fun whitelist(pkg: String) = exec("dumpsys deviceidle whitelist +$pkg; echo done")
    fun unwhitelist(pkg: String) = exec("dumpsys deviceidle whitelist -$pkg; echo done")
    /**
     * A plain substring search of the full whitelist listing.
     */
    fun isWhitelisted(pkg: String): Boolean = exec("dumpsys deviceidle whitelist").contains(pkg)

    /** 作废当前通道：解绑并置空，lastError 记为 [reason]，下一次使用时重新绑定。 */
    fun invalidate(reason: String) {
        if (remote == null) return   // 本就没绑，没有通道可作废
        unbind("通道作废：$reason")
        // Set after unbind, so this reason is what the next caller sees in lastError.
        lastError = reason
        Log.w(TAG, "通道作废（$reason）：已解绑并置空，等下一次重新绑定")
    }

    /** 经 shell 启动 BotService 前台服务。 */
    fun relaunch(pkg: String): String {
        val comp = "$pkg/com.dalralor.andbna.local.BotService"
        // am's output is discarded, so on a bound channel the result is just the echoed "done",
        // whatever am did.
        return exec("am start-foreground-service -n $comp -a com.dalralor.andbna.START_LOCAL >/dev/null 2>&1; echo done")
    }
}
