/*
 * Shows the latest 400 lines of the running log from BotHost and lets the user save them to a
 * document they pick, share them through the system chooser, or reload them. Everything reads one
 * piece of state, logText. A LaunchedEffect keyed on refreshCount fills it off the main thread.
 * The save path, the share path and the content card all use that snapshot, not the live log. The
 * save result reaches the screen through exportNotice, which appears above the actions once it is
 * non-blank.
 */
package com.dalralor.andbna.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.preference.ArrowPreference

/** 日志页：看运行日志 / 导出 / 分享。 */
@Composable
fun LogScreen(
    metrics: Metrics,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // logText starts empty, so until the first read finishes the content card shows the empty
    // message and sharing sends the placeholder text.
    var logText by remember { mutableStateOf("") }
    // Only the save callback sets this, and nothing here clears it, so the last export result
    // stays on screen until the screen leaves composition.
    var exportNotice by remember { mutableStateOf("") }
    val secondarySummary = PanelColors.onSurfaceVariantSummary

    // 刷新计数变化时重新读取最近 400 行日志
    var refreshCount by remember { mutableStateOf(0) }
    // This runs once on first composition, with refreshCount at 0, and again on each change of the
    // counter. The read runs on IO and the assignment happens back on the composition's context.
    // If the key changes while a read is running, Compose cancels that effect before starting the
    // new one.
    LaunchedEffect(refreshCount) {
        logText = withContext(Dispatchers.IO) { BotHost.logTail(400) }
    }

    // 保存日志：让用户自己挑位置
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri: android.net.Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The result callback runs on the main thread. Only the write moves to IO, and
        // exportNotice is assigned back on the caller's context once withContext returns.
        scope.launch {
            // Either outcome becomes the notice text. The success count is logText.length, which
            // counts UTF-16 chars, not bytes written; for example "日志" is 2 chars but 6 UTF-8
            // bytes.
            exportNotice = try {
                withContext(Dispatchers.IO) {
                    // use closes the stream even when write throws. Any exception from opening or
                    // writing is caught below and turned into the failure notice.
                    context.contentResolver.openOutputStream(uri)?.use { os ->
                        os.write(logText.toByteArray(Charsets.UTF_8))
                    }
                }
                "已导出（${logText.length} 字）"
            } catch (e: Exception) {
                "导出失败：${e.message}"
            }
        }
    }

    Scaffold(
        topBar = {
            SmallTopAppBar(
                title = "日志",
                subtitle = "最近 400 行",
                navigationIcon = {
                    IconButton(onClick = onBack) { BackGlyph() }
                },
            )
        },
        containerColor = PanelColors.surface,
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PageColumn(metrics = metrics) {
                // The notice sits above the action card, so the save result shows without
                // scrolling.
                if (exportNotice.isNotBlank()) {
                    PanelNotice(exportNotice)
                }

                SectionCard(
                    metrics = metrics,
                    spacing = 2.dp,
                ) {
                    // The suggested file name carries raw epoch milliseconds rather than a
                    // formatted date, so repeated saves suggest different names.
                    ArrowPreference(
                        title = "保存日志",
                        summary = "存到系统里自己挑的位置",
                        onClick = {
                            val dateStamp = System.currentTimeMillis()
                            saveLauncher.launch("andbna_log_${dateStamp}.txt")
                        },
                        startAction = { RowIcon(Icons.Rounded.CheckCircle, secondarySummary) },
                        insideMargin = PanelTokens.PrefInside,
                    )
                    // Share puts the current logText in EXTRA_TEXT and uses a placeholder when it
                    // is blank. runCatching swallows any exception from startActivity, so a failed
                    // launch shows nothing to the user.
                    ArrowPreference(
                        title = "分享日志",
                        summary = "扔给别的 App",
                        onClick = {
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(
                                    Intent.EXTRA_TEXT,
                                    if (logText.isBlank()) "（日志是空的）" else logText,
                                )
                            }
                            runCatching { context.startActivity(Intent.createChooser(send, "分享日志")) }
                        },
                        startAction = { RowIcon(Icons.Rounded.Share, secondarySummary) },
                        insideMargin = PanelTokens.PrefInside,
                    )
                    // Incrementing refreshCount is the only way to reload; it restarts the
                    // LaunchedEffect above.
                    ArrowPreference(
                        title = "刷新",
                        summary = "重新读最新日志",
                        onClick = { refreshCount++ },
                        startAction = { RowIcon(Icons.Rounded.Refresh, secondarySummary) },
                        insideMargin = PanelTokens.PrefInside,
                    )
                }

                SectionCard(
                    metrics = metrics,
                    title = "内容",
                ) {
                    // isBlank also treats a log made only of whitespace as empty.
                    if (logText.isBlank()) {
                        Text(text = "日志是空的", color = PanelColors.onSurfaceVariantSummary, fontSize = 14.sp)
                    } else {
                        // A small monospace font keeps the log lines' columns aligned.
                        androidx.compose.material3.Text(
                            text = logText,
                            color = PanelColors.onSurfaceVariantSummary,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }

                // This calls the same onBack as the top bar's navigation icon.
                top.yukonga.miuix.kmp.basic.TextButton(
                    text = "返回",
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth(),
                    colors = top.yukonga.miuix.kmp.basic.ButtonDefaults.textButtonColors(),
                )
            }
        }
    }
}
