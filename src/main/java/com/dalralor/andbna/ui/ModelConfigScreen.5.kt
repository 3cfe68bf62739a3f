package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.ui.component.PanelChip
import com.dalralor.andbna.ui.component.PanelEllipsisField
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

private val WINDOW_PRESETS = listOf(
    "64K" to "65536",
    "128K" to "131072",
    "256K" to "262144",
    "512K" to "524288",
    "1M" to "1048576",
)
/**
 * The custom entry is always last, so lastIndex means "custom" and every other index matches
 * WINDOW_PRESETS.
 */
private val WINDOW_ITEMS = WINDOW_PRESETS.map { it.first } + listOf("自定义")

/** 上下文窗口预设单选 + 自定义输入。 */
@Composable
private fun ColumnScope.windowSectionContent(
    useCustom: Boolean,
    windowPresetIndex: Int,
    windowValue: MutableState<String>,
    modelSearch: MutableState<String>,
    customState: MutableState<Boolean>,
    note: MutableState<String>,
) {
    val drawerInside = PanelTokens.PrefInside
    // A blank custom value is shown as WINDOW_PRESETS[1], which is 131072, the same default the
    // hint below uses.
    val radioSummary = if (useCustom) {
        val v = readWindowText(windowValue).trim()
        "当前 ${if (v.isBlank()) "${WINDOW_PRESETS[1].second}" else v}（自定义）"
    } else {
        "当前 ${WINDOW_PRESETS[windowPresetIndex].first}（${WINDOW_PRESETS[windowPresetIndex].second}）"
    }
    OverlayDropdownPreference(
        title = "取值",
        items = WINDOW_ITEMS,
        selectedIndex = if (useCustom) WINDOW_ITEMS.lastIndex else windowPresetIndex,
        summary = radioSummary,
        insideMargin = drawerInside,
        onSelectedIndexChange = { idx ->
            clearState(modelSearch, "")
            if (idx == WINDOW_ITEMS.lastIndex) {
                setBoolFlag(customState, true) // 选自定义 → 展开输入框
                setNote(note, "填任意 token 数（各家上限不同，64K~1M 常见），填完点保存")
            } else {
                setBoolFlag(customState, false)
                // Choosing a preset overwrites the stored text, so a later switch to custom starts
                // from that preset's number.
                setWindowText(windowValue, WINDOW_PRESETS[idx].second)
                setNote(note, "已选「${WINDOW_PRESETS[idx].first}」（${WINDOW_PRESETS[idx].second} tokens），点保存才落盘")
            }
        },
    )
    if (useCustom) {
        PanelEllipsisField(
            value = readWindowText(windowValue),
            onValueChange = { setWindowText(windowValue, it) },
            hint = "131072",
        )
        // This only collapses the input. Each keystroke is already written to windowValue, and
        // nothing is saved here.
        PanelChip(
            text = "确定",
            onClick = { setBoolFlag(customState, false) },
        )
    }
    // Blank or non-numeric input falls back to 131072, so the threshold reads 131072 * 75 / 100 =
    // 98304. Multiplying before dividing keeps integer precision.
    val n = readWindowText(windowValue).trim().toLongOrNull()
    Text(
        text = "单位 token，默认 131072（128K）。这是估算阈值，不是硬上限：" +
            "估算达到 ${(n ?: 131072L) * 75 / 100} tokens 才把旧对话压成摘要；" +
            "真正发出去的只有 system + 摘要 + 最近 12 条原文，所以填大一点不会让每次请求变贵。" +
            "压缩后如果没有真的变小，这次压缩会被放弃（不落盘）。",
        modifier = Modifier.padding(top = 6.dp),
        color = PanelColors.onSurfaceVariantSummary, fontSize = 13.sp,
    )
}

// ---- 共用 UI 实现 ----
@Composable
private fun SlotCard(
    metrics: Metrics, title: String, help: String, value: String,
    main: String, busy: Boolean, anyBusy: Boolean,
    onValueChange: (String) -> Unit, onRead: () -> Unit,
) {
    // Falls back from the slot value to the main model, then to "deepseek-chat".
    val actual = value.trim().ifBlank { main.trim().ifBlank { "deepseek-chat" } }
    SectionCard(metrics, title) {
        PanelEllipsisField(value, onValueChange, "留空则沿用主模型")
        Text(
            text = "当前：${value.trim().ifBlank { "（留空）" }} → 实际使用：$actual",
            modifier = Modifier.padding(top = 6.dp),
            color = PanelColors.primary, fontSize = 13.sp,
        )
        Text(
            text = help,
            modifier = Modifier.padding(top = 6.dp),
            color = PanelColors.onSurfaceVariantSummary, fontSize = 13.sp,
        )
        PanelPillRow(modifier = Modifier.padding(top = 10.dp)) {
            // Disabled while any slot is reading, not just this one. The label reflects only this
            // slot.
            PanelPrimaryButton(
                text = if (busy) "读取中…" else "读取模型",
                modifier = Modifier.fillMaxWidth(),
                enabled = !anyBusy, onClick = onRead,
            )
        }
    }
}

@Composable
private fun ModelPickSheet(
    title: String, models: List<String>, selected: String,
    onPick: (String) -> Unit, onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MiuixTheme.colorScheme.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) { modelPickSheetContent(title, models, selected, onPick) }
}
