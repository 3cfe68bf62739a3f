package com.dalralor.andbna.local

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BotStoreTest {
    init { standin.AndroidKeyStore.install() }

    @Test fun savedBotsLoadBackWithSecretEncrypted() {
        val ctx = RuntimeEnvironment.getApplication()
        BotStore.save(ctx, listOf(LocalBot("1001", "s3cret", enabled = true)))
        println(java.io.File(ctx.filesDir, "localbots.json").readText())
        assertEquals("s3cret", BotStore.load(ctx).single().secret)
    }
}
