/*
 * Checks BotService and BootReceiver under Robolectric. A started service must mark itself alive,
 * store a start time that aliveSince can read and post a foreground notification, and it must
 * clear both when destroyed. A boot broadcast must start the service only when a saved bot has a
 * secret and the auto_start preference has not been set to "0".
 */
package com.dalralor.andbna.local

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BotServiceTest {
    /**
     * Runs in the initializer, so it comes before ctx and before any test touches BotStore or the
     * service.
     */
    init { standin.AndroidKeyStore.install() }
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun serviceRecordsItsStartAndClearsItOnStop() {
        // create and then startCommand(0, 1) give no flags and start id 1, as a first start would.
        val c = Robolectric.buildService(BotService::class.java, Intent(BotService.ACTION)).create().startCommand(0, 1)
        assertTrue(BotService.alive)
        assertTrue(runBlocking { BotService.aliveSince(ctx) } > 0)
        assertNotNull(shadowOf(c.get()).lastForegroundNotification)

        // Turning the run notification off must take the running service out of the foreground
        // without stopping it; the destroy comes after this.
        RunNotification.set(ctx, false)
        assertTrue(shadowOf(c.get()).isForegroundStopped)

        c.destroy()
        assertFalse(BotService.alive)
        assertEquals(0L, runBlocking { BotService.aliveSince(ctx) })
    }

    @Test fun bootStartsTheServiceOnlyWhenAllowedAndABotIsComplete() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Each call sends a fresh boot broadcast and pops the next started-service intent, so null
        // means this boot started nothing.
        fun boot(): Intent? { BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED)); return app.nextStartedService }

        BotStore.save(ctx, listOf(LocalBot("1001", "", enabled = true)))
        assertNull(boot())
        BotStore.save(ctx, listOf(LocalBot("1001", "s", enabled = true)))
        assertEquals(BotService::class.java.name, boot()?.component?.className)
        ctx.getSharedPreferences("andbna_local", Context.MODE_PRIVATE).edit().putString("auto_start", "0").commit()
        assertNull(boot())
    }
}
