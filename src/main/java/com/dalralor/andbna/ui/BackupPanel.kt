/*
 * A Compose dialog that exports app settings to a JSON document the user picks, and imports them
 * back in two steps. On import, the chosen file is first checked into a plan, and that plan is
 * then applied by merging or replacing. Remembered MutableState values (message, busy flag, plan,
 * summary, replace confirmation) are shared by the launcher callbacks, the buttons and
 * applyBackupPlan. Every BackupIO call runs on Dispatchers.IO inside the composition's coroutine
 * scope, with busy set around it. The import flow is: pick a file, check it, show the summary and
 * choices, optionally confirm replace, apply, then clear the plan state.
 */
package com.dalralor.andbna.ui

import android.content.Context
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dalralor.andbna.local.BackupIO
import com.dalralor.andbna.ui.component.PanelMetrics
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

@Composable
fun BackupPanel(show: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when BackupPanel leaves the composition.
    val scope = rememberCoroutineScope()
    // Status line under the buttons; a blank value hides it.
    val msg = remember { mutableStateOf("") }
    // True while a BackupIO call runs. The export, import, merge, replace and cancel-import
    // buttons do nothing while it is set.
    val busy = remember { mutableStateOf(false) }
    // Non-null means a checked file is waiting for the user to choose merge or replace; it decides
    // which rows render.
    val plan = remember { mutableStateOf<BackupIO.Plan?>(null) }
    val summary = remember { mutableStateOf("") }
    // Second step for replace: while true, the merge/replace row is hidden and the confirmation
    // row shows instead.
    val askReplace = remember { mutableStateOf(false) }

    // CreateDocument lets the user choose where to save the backup.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) {
            // A null uri means the user backed out of the picker, so nothing is written.
            msg.value = "已取消导出"
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            busy.value = true
            // The result text is shown whether the export succeeded or not.
            val r = withContext(Dispatchers.IO) { BackupIO.exportTo(context, uri) }
            busy.value = false
            msg.value = r.text
        }
    }

    // OpenDocument lets the user pick the backup file.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) {
            msg.value = "已取消选择文件"
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            busy.value = true
            // check only reads and validates the file; nothing is written until a plan is applied,
            // which is why the failure message says existing data is untouched.
            val r = withContext(Dispatchers.IO) { BackupIO.check(context, uri) }
            busy.value = false
            // A result marked ok but carrying no plan is still treated as a failure.
            if (!r.ok || r.plan == null) {
                msg.value = "导入失败：${r.error}（现有数据没动）"
            } else {
                plan.value = r.plan
                summary.value = r.summary
                // Clears any confirmation left over from an earlier file, so the new plan starts
                // at the merge/replace choice.
                askReplace.value = false
                msg.value = ""
            }
        }
    }

    WindowDialog(show = show, title = "备份与恢复", onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.RowSpacing),
        ) {
            Text(
                text = "导出一个 JSON 文件：全局模型配置（只含地址与模型名）、通知 / 自动拉回 / 运行模式、" +
                    "每个 bot 的名称与人格、称呼与问候、记忆全文、自定义人格正文。",
                color = MiuixTheme.colorScheme.onBackground,
                style = MiuixTheme.textStyles.body2,
            )
            Text(
                text = "AppSecret 与 API Key 不在备份里（写成 <需重新填写>），恢复后需要重新填写。",
                color = PanelTokens.ErrorColor,
                style = MiuixTheme.textStyles.body2,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(PanelMetrics.ButtonGap),
                verticalAlignment = Alignment.Top,
            ) {
                // The suggested file name uses a year-month-day, hour-minute stamp, so two exports
                // in the same minute get the same suggested name.
                TextButton(
                    text = "导出配置",
                    onClick = {
                        if (busy.value) return@TextButton
                        msg.value = "准备导出…"
                        val name = "andbna-backup-${
                            DateFormat.format("yyyyMMdd-HHmm", System.currentTimeMillis())
                        }.json"
                        exportLauncher.launch(name)
                    },
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    text = "导入配置",
                    onClick = {
                        if (busy.value) return@TextButton
                        msg.value = "选一个备份 JSON…"
                        importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            if (busy.value) {
                Text(
                    text = "正在处理，请稍候…",
                    color = MiuixTheme.colorScheme.onBackground,
                    style = MiuixTheme.textStyles.body2,
                )
            }

            // The summary appears only while a plan is held; a blank summary hides the line even
            // when a plan exists.
            if (summary.value.isNotBlank() && plan.value != null) {
                Text(
                    text = "文件里读到 ${summary.value}，选择导入方式：",
                    color = MiuixTheme.colorScheme.onBackground,
                    style = MiuixTheme.textStyles.body2,
                )
            }
            if (plan.value != null && !askReplace.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(PanelMetrics.ButtonGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // replace=false merges the backup into the existing data.
                    TextButton(
                        text = "合并导入",
                        onClick = {
                            if (busy.value) return@TextButton
                            applyBackupPlan(scope, plan, busy, context, summary, askReplace, msg, false)
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // Does not apply anything; it only opens the confirmation step.
                    TextButton(
                        text = "替换导入",
                        onClick = { if (!busy.value) askReplace.value = true },
                        modifier = Modifier.weight(1f),
                    )
                }
                TextButton(
                    text = "取消（先不导入）",
                    onClick = {
                        if (!busy.value) {
                            // Drops the checked plan. askReplace is already false here, because
                            // this button only renders when it is false.
                            plan.value = null
                            summary.value = ""
                            msg.value = ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (askReplace.value) {
                // Bot count from the held plan, falling back to 0 if the plan is null.
                val n = plan.value?.bots?.size ?: 0
                Text(
                    text = "替换会先清空本机的 bot 清单，再写入备份里的 $n 个 bot（本机密钥保留，不清）。确定替换？",
                    color = PanelTokens.ErrorColor,
                    style = MiuixTheme.textStyles.body2,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(PanelMetrics.ButtonGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Backs out of replace but keeps the plan, so the merge/replace row shows
                    // again.
                    TextButton(
                        text = "取消",
                        onClick = { askReplace.value = false },
                        modifier = Modifier.weight(1f),
                    )
                    // replace=true passes the plan to applyPlan in replace mode.
                    TextButton(
                        text = "确定替换",
                        onClick = {
                            if (!busy.value) applyBackupPlan(scope, plan, busy, context, summary, askReplace, msg, true)
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Shows cancel notices, progress prompts and the result text from export, import check
            // or apply.
            if (msg.value.isNotBlank()) {
                Text(
                    text = msg.value,
                    color = MiuixTheme.colorScheme.onBackground,
                    style = MiuixTheme.textStyles.body2,
                )
            }

            // Closing only calls onDismiss; it does not touch busy or the held plan.
            TextButton(
                text = "关闭",
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// Applies the plan off the main thread, then resets the import state and shows the result.
private fun applyBackupPlan(
    scope: CoroutineScope,
    plan: MutableState<BackupIO.Plan?>,
    busy: MutableState<Boolean>,
    context: Context,
    summary: MutableState<String>,
    askReplace: MutableState<Boolean>,
    msg: MutableState<String>,
    replace: Boolean,
) {
    // The plan is read once before launching, so clearing plan.value later does not change the
    // plan being applied. A null plan launches nothing.
    val p = plan.value ?: return
    scope.launch {
        busy.value = true
        // The replace flag decides whether applyPlan merges or replaces.
        val r = withContext(Dispatchers.IO) { BackupIO.applyPlan(context, p, replace) }
        busy.value = false
        // The import state is cleared after every apply, whatever the result, so the same plan
        // cannot be applied twice without picking the file again.
        plan.value = null
        summary.value = ""
        askReplace.value = false
        // The result text replaces any earlier message.
        msg.value = r.text
    }
}
