/*
 * Drives the settings list, backup and restore, the color palette and the persona texts page. Each
 * test checks effects outside the UI: BotStore contents, files under filesDir and cacheDir, what
 * BootReceiver starts, and the theme's background. pick() answers the oldest pending document
 * request with a file URI, so each pick must follow the click that opened the picker. row()
 * reaches entries of the long settings list by scrolling its container to the text before finding
 * it.
 */
package com.dalralor.andbna.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.data.PrefsWatch
import com.dalralor.andbna.local.BootReceiver
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.testing.showScreen
import com.dalralor.andbna.ui.screen.colorpalette.ColorPaletteScreen
import com.dalralor.andbna.ui.screen.colorpalette.LocalPaletteBack
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    init { standin.AndroidKeyStore.install() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /** Answers the screen's pending create / open-document request with a file of ours. */
    private fun pick(activity: ComponentActivity, file: File) {
        // nextStartedActivityForResult pops the oldest recorded request, so requests are answered
        // in the order they were launched.
        val sent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets the screen handle the result before the test looks at the file or the UI.
        rule.waitForIdle()
    }

    private fun settings(onOpenMode: () -> Unit = {}) = showScreen {
        // The mode is fixed to ADB. onOpenMode is the callback the 运行模式 (run mode) row fires.
        SettingsPage(rememberMetrics(), true, 0.dp, onOpenMode, mode = RunMode.ADB)
    }

    @Test fun bootSwitchIsReadByTheBootReceiverAndTheModeRowOpensModePick() {
        BotStore.save(ctx, listOf(LocalBot("1001", "s", enabled = true)))
        var modeOpened = false
        settings { modeOpened = true }
        // Clicking toggles the boot switch. The receiver then starts no service even though an
        // enabled bot exists, which shows the toggle turned auto-start off.
        row("开机自动启动").performClick()
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)

        row("运行模式").performClick()
        assertTrue(modeOpened)
    }

    @Test fun exportThenReplaceImportRestoresARemovedBot() {
        BotStore.save(ctx, listOf(LocalBot("1001", "s1", name = "猫")))
        val file = File(ctx.cacheDir, "backup.json")
        val activity = settings()
        row("备份与恢复").performClick()
        rule.onNodeWithText("导出配置").performClick()
        pick(activity, file)
        // The export's success message says the keys are not in the backup.
        rule.waitUntil(10_000) { shown("密钥不在备份里", substring = true) }
        // The name appears as a literal quoted string, so the export kept non-ASCII text
        // unescaped.
        assertTrue(file.readText().contains("\"猫\""))

        // Empties the store, so only the import can bring bot 1001 back.
        BotStore.save(ctx, emptyList())
        rule.onNodeWithText("导入配置").performClick()
        pick(activity, file)
        rule.waitUntil(10_000) { shown("替换导入") }
        // 替换导入 (replace import) and then 确定替换 (confirm replace) replace the bot list with the
        // file's contents.
        rule.onNodeWithText("替换导入").performClick()
        rule.onNodeWithText("确定替换").performClick()
        rule.waitUntil(20_000) { BotStore.load(ctx).isNotEmpty() }
        assertEquals(listOf("1001" to "猫"), BotStore.load(ctx).map { it.appid to it.name })
        // The replace import also leaves a file whose name starts with backup-auto- in filesDir.
        assertTrue(ctx.filesDir.listFiles()!!.any { it.name.startsWith("backup-auto-") })
    }

    /** A row of the settings list, scrolled into view. */
    private fun row(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)).let { rule.onNodeWithText(text) }

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    @Test fun choosingDarkModeDarkensTheAppScheme() {
        PrefsWatch.install(ctx)
        var background = 0f
        var back = false
        showScreen {
            // Read on every recomposition of this block, so it follows the scheme after the dark
            // choice. A luminance above 0.5 means a light background.
            background = MaterialTheme.colorScheme.background.luminance()
            // LocalPaletteBack supplies the palette's back action. The test's lambda only records
            // that it ran.
            CompositionLocalProvider(LocalPaletteBack provides { back = true }) { ColorPaletteScreen() }
        }
        rule.waitForIdle()
        assertTrue(background > 0.5f)
        rule.onNodeWithText("深色").performClick()
        rule.waitForIdle()
        assertTrue(background < 0.5f)
        rule.onNodeWithContentDescription("返回").performClick()
        assertTrue(back)
    }

    @Test fun importedPersonaIsListedAndDeletedButABuiltInIsRefused() {
        val personas = File(ctx.filesDir, "personas").apply { mkdirs() }
        // A personas file with the same name as a built-in preset. Deleting it must still be
        // refused, and the entry is listed under the built-in's name.
        File(personas, "元气同桌-精简.txt").writeText("同名的内置预设\n")
        // The delete wait below checks personas/猫娘.txt, the name the imported .md file is stored
        // under.
        val md = File(ctx.cacheDir, "猫娘.md").apply { writeText("你是一只猫。\n") }
        val activity = showScreen { TextsPage(0.dp) {} }
        rule.onNodeWithText("选择文件导入").performClick()
        pick(activity, md)
        rule.waitUntil(10_000) { shown("猫娘.md") }

        // Index 1 is the imported persona's delete icon and index 0 is the built-in's, so the list
        // order matters here.
        rule.onAllNodesWithContentDescription("删除")[1].performClick()
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(10_000) { !File(personas, "猫娘.txt").exists() && !shown("猫娘.md") }

        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        rule.onNodeWithText("删除").performClick()
        // The refusal message: built-in presets cannot be deleted.
        rule.waitUntil(10_000) { shown("内置预设不可删除") }
        rule.onNodeWithText("元气同桌-精简").assertExists()
    }
}
