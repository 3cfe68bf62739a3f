package com.dalralor.andbna

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dalralor.andbna.local.BotStore.llmApi
import com.dalralor.andbna.testing.StandIns
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as its host (Robolectric) runs it: `mvn -B -q -Pstart test [-Dstart.mode=root|adb]`.
 * The QQ platform and LLM API stand-ins run on loopback and the app's settings point at them; root
 * (su) and Shizuku are there only when asked. Writes a PNG of the screen and prints its path.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val standIns = StandIns()

    @Test fun start() {
        standin.AndroidKeyStore.install()
        val ctx = RuntimeEnvironment.getApplication()
        val mode = System.getProperty("start.mode")
        standin.DeviceState.set("root", if (mode == "root") "" else null)
        standin.DeviceState.set("shizuku", if (mode == "adb") "granted" else null)
        standin.ShizukuServer.attach(ctx)
        standIns.platform(ctx)
        ctx.llmApi = standIns.llm()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        val v = activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")
    }
}
