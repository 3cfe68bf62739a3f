/*
 * Walks ShizukuShell through three server states set in DeviceState (not running, denying,
 * allowing) and checks state() and ensureAuthorized in each. Once access is granted, it whitelists
 * the package and then unwhitelists it. Answers come from other threads and are delivered through
 * the main looper, so every wait pumps that looper, and state() is called from a separate thread
 * because it blocks. The finally block unbinds and clears the entry so the binding does not carry
 * into other tests.
 */
package com.dalralor.andbna.local

import android.os.Looper
import java.time.Duration
import java.util.concurrent.FutureTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DeviceState
import standin.ShizukuServer

@RunWith(RobolectricTestRunner::class)
class ShizukuShellTest {
    /** Runs the main looper (and its clock) until [done]; the answers of the stand-in come from other threads. */
    private fun pumpUntil(done: () -> Boolean) {
        // At most 400 rounds, each one moving the looper clock on by 100 ms and sleeping 5 ms of
        // real time so the other threads can run.
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5)
        }
        fail("timed out")
    }

    /** ShizukuShell.state(ctx) blocks its caller: run it off the main thread, as the app does. */
    private fun stateOffMain(): ShizukuState {
        val ctx = RuntimeEnvironment.getApplication()
        val f = FutureTask { ShizukuShell.state(ctx) }
        // The future runs on its own thread while this thread keeps pumping the main looper, so
        // anything posted there still runs.
        Thread(f).start(); pumpUntil { f.isDone }
        return f.get()
    }

    private fun authorize(): ShizukuResult {
        var r: ShizukuResult? = null
        ShizukuShell.ensureAuthorized(RuntimeEnvironment.getApplication()) { r = it }
        pumpUntil { r != null }
        return r!!
    }

    @Test fun notRunningThenDeniedThenGrantedBindsAndRuns() {
        val ctx = RuntimeEnvironment.getApplication()
        val pkg = ctx.packageName
        try {
            DeviceState.set("shizuku", null)
            assertFalse(ShizukuServer.attach(ctx))
            assertEquals(ShizukuState.NOT_RUNNING, stateOffMain())

            DeviceState.set("shizuku", "deny")
            assertTrue(ShizukuServer.attach(ctx))
            assertEquals(ShizukuState.DENIED, stateOffMain())
            val denied = authorize()
            assertEquals(ShizukuState.DENIED, denied.auth); assertFalse(denied.ok)

            DeviceState.set("shizuku", "allow")
            val r = authorize()
            assertTrue(r.text, r.ok)
            assertEquals(ShizukuState.GRANTED, stateOffMain())
            ShizukuShell.whitelist(pkg)
            assertTrue(ShizukuShell.isWhitelisted(pkg))
            ShizukuShell.unwhitelist(pkg)
            assertFalse(ShizukuShell.isWhitelisted(pkg))
        } finally {
            ShizukuShell.unbind("test end"); DeviceState.set("shizuku", null)
        }
    }
}
