/*
 * Exercises BackupIO's export, check and apply path against Robolectric's app files. exported()
 * seeds one bot, a persona file and a phrases file, then exports them to a file URI. The tests
 * then change the local state and import, checking the merge result, that the secret stays out of
 * the file, and that a failed replace restores the earlier bot list.
 */
package com.dalralor.andbna.local

import android.content.Context
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackupIOTest {
    /**
     * The init block runs before the property initialisers below, so this is installed before any
     * context or BotStore use.
     */
    init { standin.AndroidKeyStore.install() }
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val personas = File(ctx.filesDir, "personas")
    private val phrases = File(ctx.filesDir, "localbot/1001/phrases.json")

    private fun exported(): Uri {
        BotStore.save(ctx, listOf(LocalBot("1001", "s1", "自定义：猫娘", true, "猫")))
        personas.mkdirs(); File(personas, "猫娘.txt").writeText("你是一只猫。\n")
        phrases.parentFile!!.mkdirs(); phrases.writeText("""{"aliases":{"master":"主人","others":"朋友"}}""")
        val uri = Uri.fromFile(File(ctx.cacheDir, "backup.json"))
        BackupIO.exportTo(ctx, uri).let { assertTrue(it.text, it.ok) }
        return uri
    }

    @Test fun exportThenMergeImportRestoresBotsAndPersonas() {
        val uri = exported()
        // The exported file must not contain the bot's secret, s1.
        assertFalse(File(uri.path!!).readText().contains("s1"))
        personas.deleteRecursively(); phrases.delete()
        // The local state before import differs: 1001 has another secret, and 1002 is absent from
        // the backup; a merge keeps both.
        BotStore.save(ctx, listOf(LocalBot("1001", "new-secret"), LocalBot("1002", "s2")))

        val check = BackupIO.check(ctx, uri)
        assertTrue(check.error, check.ok)
        assertTrue(BackupIO.applyPlan(ctx, check.plan!!, replace = false).ok)

        val bots = BotStore.load(ctx)
        assertEquals(listOf("1001", "1002"), bots.map { it.appid })
        // the secret never travels in a backup: the one on this phone stays
        assertEquals(LocalBot("1001", "new-secret", "自定义：猫娘", true, "猫"), bots[0])
        assertEquals("你是一只猫。\n", File(personas, "猫娘.txt").readText())
        assertTrue(phrases.readText().contains("主人"))
        // Importing also writes the persona text into the bot's own folder.
        assertEquals("你是一只猫。\n", File(ctx.filesDir, "localbot/1001/persona.txt").readText())
    }

    @Test fun failedImportRollsBackAndBadFilesAreRefused() {
        val uri = exported()
        // Both are refused: a version of 2, and a bot entry that carries only a name.
        assertFalse(BackupIO.parse("""{"version":2,"bots":[]}""").ok)
        assertFalse(BackupIO.parse("""{"version":1,"bots":[{"name":"x"}]}""").ok)

        // bot 1001's folder cannot be made: the import fails after the bot list was written
        File(ctx.filesDir, "localbot/1001").deleteRecursively(); File(ctx.filesDir, "localbot/1001").writeText("")
        BotStore.save(ctx, listOf(LocalBot("9009", "keep")))
        assertFalse(BackupIO.applyPlan(ctx, BackupIO.check(ctx, uri).plan!!, replace = true).ok)
        // The replace failed partway, yet the bot list from before the import is back.
        assertEquals(listOf("9009"), BotStore.load(ctx).map { it.appid })
    }
}
