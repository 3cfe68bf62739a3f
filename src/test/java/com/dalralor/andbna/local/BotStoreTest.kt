/*
 * Verifies what BotStore writes to localbots.json. Secrets saved through upsert or save are kept
 * in SecureStore's encrypted form, yet they load back as plain text. enabledJson lists only
 * enabled bots, with their secrets decrypted. Two older formats are migrated on load: an account
 * kept in the andbna_local preferences, and a JSON file that holds plain secrets.
 */
package com.dalralor.andbna.local

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BotStoreTest {
    init { standin.AndroidKeyStore.install() }
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Reads the raw secret field of each entry straight from the file, bypassing BotStore, so the
     * tests see what is stored at rest.
     */
    private fun storedSecrets() = JSONArray(File(ctx.filesDir, "localbots.json").readText())
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("secret") } }

    @Test fun savedBotsLoadBackWithSecretEncryptedAtRest() {
        BotStore.upsert(ctx, LocalBot("1001", "s3cret", enabled = true, name = "小一"))
        BotStore.upsert(ctx, LocalBot("1002", "other"))
        val secret = storedSecrets().first()
        assertTrue(SecureStore.isEncrypted(secret) && !secret.contains("s3cret"))
        assertEquals(listOf("s3cret", "other"), BotStore.load(ctx).map { it.secret })
        assertEquals("[{\"appid\":\"1001\",\"secret\":\"s3cret\",\"persona\":\"\",\"enabled\":true,\"name\":\"小一\",\"use_global_llm\":true}]",
            BotStore.enabledJson(ctx))
    }

    @Test fun legacyAccountAndPlainSecretsAreMigratedEncrypted() {
        ctx.getSharedPreferences("andbna_local", Context.MODE_PRIVATE).edit()
            .putString("local_appid", " 2001 ").putString("local_secret", "old").commit()
        assertEquals(listOf("2001" to "old"), BotStore.load(ctx).map { it.appid to it.secret })
        assertTrue(SecureStore.isEncrypted(storedSecrets().single()))

        File(ctx.filesDir, "localbots.json").writeText("""[{"appid":"3001","secret":"plain","enabled":true}]""")
        assertEquals("plain", BotStore.load(ctx).single().secret)
        assertTrue(SecureStore.isEncrypted(storedSecrets().single()))
    }
}
