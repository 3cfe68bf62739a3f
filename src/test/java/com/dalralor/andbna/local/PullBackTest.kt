/*
 * Runs PullBack's watchdog for real on the host in root mode. poke spawns a script that writes its
 * pid, log and state under the app's external autopull directory, while DeviceState supplies root
 * and keeps the am log. The tests wait on those files and on statusText. They then check that the
 * watchdog asked am to start BotService in the foreground, and that turning auto pull-back off
 * ends its process. endWatchdog runs in finally so no watchdog outlives a test.
 */
package com.dalralor.andbna.local

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.DeviceState

@RunWith(RobolectricTestRunner::class)
class PullBackTest {
    /**
     * Up to 100 polls with 100 ms pauses, so about ten seconds before the test fails.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(100) { if (done()) return; Thread.sleep(100) }
        fail("timed out")
    }

    /** Alive = listed in /proc and not a zombie. */
    private fun running(pid: String) = runCatching {
        // The state letter follows the last ')' of the stat line, because the command name in
        // parentheses may itself hold spaces or parentheses; a missing or unreadable file counts
        // as not running.
        File("/proc/$pid/stat").readText().substringAfterLast(')').trim()[0] != 'Z'
    }.getOrDefault(false)

    @Test fun rootModeStartsReportsAndStopsTheWatchdog() {
        val ctx = RuntimeEnvironment.getApplication()
        val dir = File(ctx.getExternalFilesDir(null), "autopull")
        DeviceState.set("root", ""); DeviceState.set("am.log", null)
        try {
            assertTrue(RootHost.checkRoot())
            ModeStore.set(ctx, RunMode.ROOT)
            PullBack.poke(ctx)
            // the watchdog's first round finds no app process (pidof) and asks am to start BotService
            waitUntil { PullBack.statusText(ctx, RunMode.ROOT).startsWith("已启用 · 上次") }
            val pid = File(dir, "autopull.pid").readText().trim()
            assertTrue(running(pid))
            // PullBack's own start is over once it logs the pid (else it could still retry a spawn)
            waitUntil { File(dir, "autopull.log").readText().contains("pid $pid，") }
            assertTrue(File(DeviceState.dir, "am.log").readText()
                .contains("start-foreground-service -n ${ctx.packageName}/com.dalralor.andbna.local.BotService -a com.dalralor.andbna.START_LOCAL"))

            PullBack.setAutoEnabled(ctx, false)
            assertEquals("已关闭（设置里开启）", PullBack.statusText(ctx, RunMode.ROOT))
            waitUntil { !running(pid) }
        } finally {
            endWatchdog(dir)
        }
    }

    /** What the watchdog script leaves when the app stopped it (autopull.off) while auto pull-back stayed on. */
    @Test fun aWatchdogPausedByTheAppStartsAgainWhileAutoPullIsOn() {
        val ctx = RuntimeEnvironment.getApplication()
        val dir = File(ctx.getExternalFilesDir(null), "autopull").apply { mkdirs() }
        DeviceState.set("root", "")
        try {
            assertTrue(RootHost.checkRoot())
            ModeStore.set(ctx, RunMode.ROOT)
            File(dir, "autopull.off").writeText("没有 root 权限")
            // Next to the autopull.off marker, a state file records the watchdog as paused with
            // reason off; poke must start it again because auto pull-back is still on.
            File(dir, "autopull.state").writeText("state=paused\nreason=off\ncount=0\nsince=0\nlast=0\nchannel=root\npid=\n")
            PullBack.poke(ctx)
            waitUntil { PullBack.statusText(ctx, RunMode.ROOT).startsWith("已启用") }
            val pid = File(dir, "autopull.pid").readText().trim()
            assertTrue(running(pid))
            waitUntil { File(dir, "autopull.log").readText().contains("pid $pid，") }
        } finally {
            endWatchdog(dir)
        }
    }

    private fun endWatchdog(dir: File) {
        PullBack.setAutoEnabled(RuntimeEnvironment.getApplication(), false)
        // the watchdog leads its own process group: this also ends its pending `sleep 60`
        val pid = runCatching { File(dir, "autopull.pid").readText().trim() }.getOrDefault("")
        // The minus before the pid signals the whole process group, and "--" keeps kill from
        // reading it as an option.
        if (pid.isNotBlank()) Runtime.getRuntime().exec(arrayOf("kill", "-9", "--", "-$pid")).waitFor()
        DeviceState.set("root", null); RootHost.checkRoot()
    }
}
