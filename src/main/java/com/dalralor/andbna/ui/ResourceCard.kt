/*
 * Shows a collapsible resource-usage card when the stored run mode's key equals that of the
 * RunMode entry keyed "root", and renders nothing otherwise. Turning the switch on reads RootStats
 * once on the IO dispatcher, and the refresh chip repeats the same read. The returned name/value
 * pairs drive both the switch summary and the rows drawn by KeyValue.
 */
package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.local.ModeStore
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.ui.component.PanelChip
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.preference.SwitchPreference

/**
 * 资源占用卡片（仅 root 模式显示）：展开后才读取一次资源数据，之后可手动刷新。
 */
@Composable
fun ResourceCard(metrics: Metrics) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the mode is read once while the card stays composed; if
    // ModeStore.initial throws, the mode is treated as null.
    val isRoot = remember {
        val mode = runCatching { ModeStore.initial(context) }.getOrNull()
        mode?.key == RunMode.entries.firstOrNull { it.key == "root" }?.key
    }
    // Returning before the state below is created is stable only because isRoot never changes
    // during this composition.
    if (!isRoot) return
    var showDetail by remember { mutableStateOf(false) }
    var stats by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }

    // loaded stays true after the first read, so later toggles reuse the cached stats instead of
    // reading again.
    suspend fun load() {
        loading = true
        stats = withContext(Dispatchers.IO) { RootStats.read() }
        loading = false
        loaded = true
    }

    // Runs on every toggle of showDetail but reads only on the first switch-on; turning off and on
    // again keeps the old stats.
    LaunchedEffect(showDetail) { if (showDetail && !loaded) load() }

    SectionCard(metrics, spacing = 2.dp) {
        SwitchPreference(
            checked = showDetail,
            onCheckedChange = { showDetail = it },
            title = "资源占用",
            summary = when {
                // When expanded, the summary shows the "内存" value, e.g. a loaded pair ("内存",
                // "3.1/8 GB") shows "3.1/8 GB"; until then it shows a loading or hint text.
                !showDetail -> "点开看内存 / 负载 / CPU"
                else -> stats.firstOrNull { it.first == "内存" }?.second
                    ?: if (loading) "读取中…" else "点开查看"
            },
            startAction = { RowIcon(Icons.Rounded.Info, PanelColors.onSurfaceVariantSummary) },
            insideMargin = PanelTokens.PrefInside,
        )
        if (showDetail) {
            when {
                loading -> Text("读取中…", color = PanelColors.onSurfaceVariantSummary, fontSize = 14.sp)
                // An empty list after loading finishes means the read returned no pairs.
                stats.isEmpty() -> Text("读不到数据（root 授权了吗）", color = PanelColors.onSurfaceVariantSummary, fontSize = 14.sp)
                else -> {
                    for ((k, v) in stats) KeyValue(k, v)
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Runs in the remembered scope, so the read is cancelled if the card
                        // leaves composition; while it runs, the list is replaced by the loading
                        // text.
                        PanelChip(text = "刷新", onClick = { scope.launch { load() } })
                    }
                }
            }
        }
    }
}

/** 一行「名称 … 数值」。 */
@Composable
private fun KeyValue(k: String, v: String) {
    // The name gets the remaining width through weight, which pushes the value to the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(k, Modifier.weight(1f), color = PanelColors.onSurface, fontSize = 14.sp)
        Text(v, color = PanelColors.onSurfaceVariantSummary, fontSize = 14.sp)
    }
}
