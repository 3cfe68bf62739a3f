// Stand-in for the Shizuku app (moe.shizuku.privileged.api) and the privileged server it starts,
// which a JVM host lacks. It serves the members of the client library's IShizukuService that the
// library calls for this app: version, uid, permission check and request, attach, user-service
// add / remove (the project's UserService is made here, in this process, and connected). It hands
// its binder to the app's ShizukuProvider ("sendBinder"), as the Shizuku server does when the
// app's process starts. Whether Shizuku runs is a setting, the file "shizuku" in the stand-ins'
// state directory (DeviceState): absent = not running; "granted" = this app is authorized;
// "allow" = the permission dialog will be answered "allow"; anything else = it will be denied.
package standin

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.ShizukuApiConstants as K
import rikka.shizuku.ShizukuProvider
import java.io.File

object ShizukuServer {
    private val marker: File get() = File(DeviceState.dir, "shizuku")

    /** The app's process (re)starts: when Shizuku runs, a fresh server hands it its binder. */
    fun attach(ctx: Context): Boolean {
        if (!marker.exists()) return false
        val extras = Bundle().apply { putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(Server())) }
        ctx.contentResolver.call(Uri.parse("content://${ctx.packageName}.shizuku"), ShizukuProvider.METHOD_SEND_BINDER, null, extras)
        return true
    }

    private fun granted() = runCatching { marker.readText().trim() == "granted" }.getOrDefault(false)

    /**
     * Every other service call falls to the AIDL Default, which does nothing and returns null,
     * zero or false, where the real server would do the work.
     */
    private class Server : IShizukuService.Stub(), IShizukuService by IShizukuService.Default() {
        @Volatile private var app: IShizukuApplication? = null
        private val services = HashMap<String, IBinder>()

        override fun asBinder(): IBinder = this
        /** Alive while the setting says Shizuku runs. */
        override fun pingBinder() = marker.exists()
        override fun getVersion() = K.SERVER_VERSION
        // The uid is fixed at the shell uid, whereas the real server reports 0 when it was started
        // with root.
        override fun getUid() = 2000 // adb shell
        override fun checkSelfPermission() = granted()

        override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
            app = application
            application.bindApplication(Bundle().apply {
                putInt(K.BIND_APPLICATION_SERVER_UID, getUid())
                putInt(K.BIND_APPLICATION_SERVER_VERSION, K.SERVER_VERSION)
                putInt(K.BIND_APPLICATION_SERVER_PATCH_VERSION, K.SERVER_PATCH_VERSION)
                putBoolean(K.BIND_APPLICATION_PERMISSION_GRANTED, granted())
            })
        }

        /** The user answers the dialog as the setting says; the answer comes back on another thread, as from the manager app. */
        override fun requestPermission(requestCode: Int) {
            val allow = granted() || runCatching { marker.readText().trim() == "allow" }.getOrDefault(false)
            if (allow) marker.writeText("granted")
            val a = app ?: return
            Thread { a.dispatchRequestPermissionResult(requestCode, Bundle().apply { putBoolean(K.REQUEST_PERMISSION_REPLY_ALLOWED, allow) }) }.start()
        }

        override fun addUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
            if (!granted()) throw SecurityException("Shizuku: permission not granted")
            val cn = args.getParcelable(K.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)!!
            val svc = synchronized(services) {
                // A service is made once per tag, or per class name if there is no tag, then
                // reused; it runs with this app's own rights rather than as a privileged user
                // service.
                services.getOrPut(key(args, cn)) { Class.forName(cn.className).getDeclaredConstructor().newInstance() as IBinder }
            }
            conn.connected(svc)
            return 0
        }

        override fun removeUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
            // remove=false only drops the connection (the client forgets it); the service stays.
            val cn = args.getParcelable(K.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)!!
            if (args.getBoolean(K.USER_SERVICE_ARG_REMOVE)) synchronized(services) { services.remove(key(args, cn)) }
            return 0
        }

        private fun key(args: Bundle, cn: ComponentName) = args.getString(K.USER_SERVICE_ARG_TAG) ?: cn.className
    }
}
