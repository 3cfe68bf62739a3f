/*
 * Shows a screen for importing custom persona text files and deleting ones already imported. A
 * counter in composable state drives every refresh. Whenever it changes, the list of custom
 * persona keys and their display names is re-read on the IO dispatcher, and both a successful
 * import and a confirmed delete bump it. Deleting takes two steps: the trash icon only records the
 * chosen row, and a confirmation dialog, shown while that record is non-null, does the removal and
 * clears it. Import and removal status texts are kept separately, and each picks its colour by
 * matching the message content.
 */
package com.dalralor.andbna.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalralor.andbna.local.PersonaAssets
import com.dalralor.andbna.ui.component.PanelConfirmDialog
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelScreen
import com.dalralor.andbna.ui.component.PanelSectionCard
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.component.SecondaryTopBar
import com.dalralor.andbna.ui.component.rememberPersonaImporter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Text

@Composable
fun TextsPage(bottomInset: Dp = 0.dp, onBack: () -> Unit = {}) {
    // Captured once per composition and shared by the load effect, the importer callbacks and the
    // delete confirmation.
    val context = LocalContext.current
    // personaKey -> originalName 的列表，变化就重读
    var rows by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var reloadKey by remember { mutableStateOf(0) }   // 导入/删除后 +1 触发重读
    // An empty value hides the status line, and it is cleared before each new import attempt.
    var importMessage by remember { mutableStateOf("") }
    // Only a confirmed delete sets this, and the text stays until the next delete overwrites it.
    var removeMessage by remember { mutableStateOf("") }
    var pendingDelete by remember { mutableStateOf<Pair<String, String>?>(null) } // (key, 显示名)

    // Keyed on reloadKey, so each bump reruns this read on the IO dispatcher and replaces rows
    // wholesale. The first run happens on entry, with reloadKey at 0.
    LaunchedEffect(reloadKey) {
        // Each key is paired with its display name in the order customNames returns them, so two
        // custom keys give two rows.
        rows = withContext(Dispatchers.IO) {
            PersonaAssets.customNames(context).map { it to PersonaAssets.originalName(context, it) }
        }
    }

    // On success the display name is looked up for the message, then reloadKey is bumped so the
    // new entry appears. Any other message is shown verbatim.
    val startImport = rememberPersonaImporter(
        onImported = { key -> importMessage = "已导入 ${PersonaAssets.originalName(context, key)}"; reloadKey++ },
        onMessage = { importMessage = it },
    )

    // System back goes to the same onBack callback the top bar uses.
    BackHandler { onBack() }

    // Visibility is derived from pendingDelete, and the body falls back to an empty name when it
    // is null. On confirm the removal runs inside the callback, the selection is cleared, and
    // reloadKey is bumped whatever message removePersona returns.
    PanelConfirmDialog(
        show = pendingDelete != null,
        title = "删除人格",
        body = "确认删除「${pendingDelete?.second ?: ""}」？只删应用私有目录里的这一份，删了要重新导入。",
        confirmLabel = "删除",
        onConfirm = {
            pendingDelete?.let { removeMessage = PersonaAssets.removePersona(context, it.first).message }
            pendingDelete = null
            reloadKey++
        },
        onDismiss = { pendingDelete = null },
    )

    Scaffold(
        topBar = { SecondaryTopBar("人格 / 文案", "导入与管理自定义人格", onBack) },
        containerColor = PanelColors.surface,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            PanelScreen(bottomInset) {
                // —— 导入人格 ——
                item("import") {
                    PanelSectionCard(
                        title = "导入人格",
                        summary = "支持 .md / .txt，上限 256KB；只读你选的原文件，复制进应用私有目录",
                    ) {
                        PanelPrimaryButton(
                            text = "选择文件导入",
                            onClick = { importMessage = ""; startImport() },
                        )
                        if (importMessage.isNotBlank()) {
                            Text(
                                importMessage,
                                color = if (importMessage.startsWith("已导入")) PanelColors.primary else PanelColors.error,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                            )
                        }
                    }
                }

                // —— 已导入清单，每行带删除图标 ——
                item("manage") {
                    PanelSectionCard(title = "管理已导入人格", summary = "只列导入的；内置预设只读、不可删") {
                        // Also shown on first entry until the initial read fills rows, since rows
                        // starts empty.
                        if (rows.isEmpty()) {
                            Text(
                                "还没有导入的人格",
                                color = PanelColors.onSurfaceVariantSummary,
                                fontSize = PanelTokens.HeroSubtitleSize,
                            )
                        } else {
                            for (pair in rows) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // weight(1f) lets the name take the spare width, which pushes
                                    // the icon to the row's end even with Arrangement.Start. Long
                                    // names are cut to one ellipsized line.
                                    Text(
                                        pair.second,
                                        color = PanelColors.onSurface,
                                        fontSize = PanelTokens.InfoTitleSize,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                        modifier = Modifier.weight(1f).padding(start = 4.dp),
                                    )
                                    // Stores the whole pair: the key is used for removal and the
                                    // name for the dialog text.
                                    IconButton(onClick = { pendingDelete = pair }) {
                                        Icon(
                                            imageVector = Icons.Rounded.Delete,
                                            contentDescription = "删除",
                                            tint = PanelColors.onSurfaceVariantActions,
                                        )
                                    }
                                }
                            }
                        }
                        if (removeMessage.isNotBlank()) {
                            Text(
                                removeMessage,
                                color = if (removeMessage == "内置预设不可删除") PanelColors.error else PanelColors.primary,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
