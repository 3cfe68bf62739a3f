package com.dalralor.andbna.local

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.dalralor.andbna.R
import com.dalralor.andbna.ui.Prefs
import com.dalralor.andbna.ui.localMemoryCount
import com.dalralor.andbna.ui.serviceStartedAt

/**
 * 前台服务：托管本机全部机器人。启动时在后台线程里 BotHost.startAll，销毁时 BotHost.stopAll。
 * 由界面、开机广播，以及 root / shell 的 `am start-foreground-service -a START_LOCAL` 拉起。
 */
class BotService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        alive = true
        Prefs.put(this, "svc_started_at", System.currentTimeMillis().toString())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService 之后必须尽快进前台；通知关掉时随即收起，服务照跑
        foreground()
        if (!RunNotification.enabled(this)) stopForeground(STOP_FOREGROUND_REMOVE)
        BotHost.init(this)
        if (!BotHost.isRunning()) {
            val app = applicationContext
            Thread({ BotHost.startAll(app) }, "bot-start").apply { isDaemon = true }.start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        alive = false
        instance = null
        Prefs.put(this, "svc_started_at", "")
        Thread({ BotHost.stopAll() }, "bot-stop").apply { isDaemon = true }.start()
        super.onDestroy()
    }

    private fun foreground() {
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTE_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(NOTE_ID, notification())
    }

    private fun notification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "运行状态", NotificationManager.IMPORTANCE_LOW))
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("机器人运行中")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION = "com.dalralor.andbna.START_LOCAL"
        private const val CHANNEL = "andbna_run"
        private const val NOTE_ID = 1

        @Volatile private var instance: BotService? = null

        /** 服务在跑（已创建、未销毁）。 */
        @Volatile var alive: Boolean = false
            private set

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, BotService::class.java).setAction(ACTION))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, BotService::class.java))
        }

        /** 服务启动时刻（毫秒）；没在跑为 0。 */
        suspend fun aliveSince(ctx: Context): Long = serviceStartedAt(ctx)

        /** 启用的 bot 记忆条数之和；读不到为 -1。 */
        fun memoryCount(ctx: Context): Int = localMemoryCount(ctx)

        /** 运行通知开关：开则前台通知可见，关则收起通知（服务照跑）。 */
        fun applyNotification(on: Boolean) {
            val s = instance ?: return
            if (on) s.foreground() else s.stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }
}
