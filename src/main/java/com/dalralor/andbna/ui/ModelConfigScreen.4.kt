package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.ui.component.PanelChip
import com.dalralor.andbna.ui.component.PanelEllipsisField
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.component.PanelAnimatedNotice
import com.dalralor.andbna.ui.component.PanelPillRow
import kotlinx.coroutines.CoroutineScope
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference

// ---------- 思考强度（可选项） ----------
// 官方 DeepSeek 的 reasoning_effort 取值（小写）。其余模型不一定支持，所以「不指定」
// 放在第一项——它给出的值是空串，发送时干脆不带这个字段，交给各家平台的默认。

/** 列表里显示用的大写写法（发送时用小写）。 */
private val EFFORT_DISPLAYS = listOf("None", "Minimal", "Low", "Medium", "High", "Xhigh", "Ultra", "Max")

/** 下拉显示串（首项「不指定」+ 上面那些 + 末项「自定义…」）。 */
private val EFFORT_ITEMS = listOf("不指定") + EFFORT_DISPLAYS + "自定义…"

/** 「读取模型」按钮：读取主模型（"main"）。 */
@Composable
private fun RowScope.readModelPill(
    scope: CoroutineScope, status: MutableState<String>,
    responseText: MutableState<String>, expanded: MutableState<Boolean>,
    draft: MutableState<String>, customEffort: MutableState<Boolean>,
    effortHint: MutableState<String>, effortValue: MutableState<String>
) {
    // Any non-empty status disables the button, but the busy label appears only while the status
    // is "main".
    PanelPrimaryButton(
        text = if (readStatus(status) == "main") "读取中…" else "读取模型",
        modifier = Modifier.fillMaxWidth(),
        enabled = readStatus(status).isEmpty(),
        onClick = { readInto(scope, responseText, expanded, draft, customEffort, status, effortHint, effortValue, "main") }
    )
}

/** 思考强度区：一个「取值」下拉 + 说明 + 验证按钮 + 折叠诊断。 */
@Composable
private fun ColumnScope.effortSection(
    effortValue: String, effortIndex: Int, customEffort: Boolean,
    responseText: MutableState<String>, rawText: MutableState<String>, expanded: MutableState<Boolean>,
    draft: MutableState<String>, customEffortState: MutableState<Boolean>, effortHint: MutableState<String>,
    effortValueState: MutableState<String>, scope: CoroutineScope, ctx: Context,
    verifying: MutableState<Boolean>, verifyResult: MutableState<String>, verifyRaw: MutableState<String>,
    verifyExpanded: MutableState<Boolean>, verifyNotice: MutableState<String>, verifyError: MutableState<Boolean>
) {
    // Every selection first clears the response, raw text, expanded flag and draft, so earlier
    // results are never shown against a new value.
    OverlayDropdownPreference(
        items = EFFORT_ITEMS,
        selectedIndex = effortIndex,
        title = "取值",
        summary = if (effortValue.isEmpty()) "不指定 = 请求体不带该字段" else "发送值 = $effortValue",
        insideMargin = PanelTokens.PrefInside,
        onSelectedIndexChange = { idx ->
            setResponseText(responseText, ""); setRawText(rawText, ""); setExpanded(expanded, false); setDraft(draft, "")
            when {
                // EFFORT_ITEMS has one extra entry before EFFORT_DISPLAYS and one after, so
                // lastIndex is the custom entry and display N sits at idx N+1. For example, idx 1
                // is "None", idx 8 is "Max" and idx 9 is custom.
                idx == EFFORT_ITEMS.lastIndex -> {
                    // Switching to custom leaves effortValue unchanged, so the field opens with
                    // the previous value for editing.
                    setCustomEffort(customEffortState, true)
                    setEffortHint(effortHint, "填任意取值（各家不同，例如 default），填完点确定")
                }
                idx == 0 -> {
                    setCustomEffort(customEffortState, false); writeEffortValue(effortValueState, "")
                    setEffortHint(effortHint, "已选「不指定」：请求体里不带 reasoning_effort")
                }
                else -> {
                    // The stored value is effortWire's result for the display name, not the
                    // capitalised label shown in the list.
                    setCustomEffort(customEffortState, false); writeEffortValue(effortValueState, effortWire(EFFORT_DISPLAYS[idx - 1]))
                    // Reads the state back so the hint quotes the exact value that will be sent.
                    setEffortHint(effortHint, "已选「${EFFORT_DISPLAYS[idx - 1]}」，发送值 ${readEffortValue(effortValueState)}，点保存才落盘")
                }
            }
        },
    )
    Text(
        if (effortValue.isEmpty()) "本次发送：不带 reasoning_effort（用平台默认）"
        else "本次发送值 = $effortValue（列表里的大写只用于显示）",
        color = PanelColors.primary, fontSize = 13.sp,
        modifier = Modifier.padding(start = 4.dp)
    )
    // customEffort is the caller's snapshot, but the field reads and writes effortValueState
    // directly.
    if (customEffort) {
        PanelEllipsisField(
            value = readEffortValue(effortValueState),
            onValueChange = { writeEffortValue(effortValueState, it) },
            hint = "填任意值，例如 default",
            label = "自定义思考强度"
        )
        // Confirm only hides the field. onValueChange has already written every keystroke to
        // effortValueState.
        PanelChip(text = "确定", onClick = { setCustomEffort(customEffortState, false) })
    }
    Text(
        "官方 DeepSeek 的取值为 None / Minimal / Low / Medium / High / Xhigh / Ultra / Max（发送时用小写）；不是所有模型都支持，留空最安全。",
        color = PanelColors.onSurfaceVariantSummary, fontSize = 13.sp,
        modifier = Modifier.padding(top = 6.dp)
    )
    PanelPillRow(modifier = Modifier.padding(top = 10.dp)) {
        verifyPill(scope, ctx, verifying, verifyResult, verifyRaw,
            verifyExpanded, draft, effortValueState, effortHint, responseText, rawText, expanded, verifyNotice, verifyError)
    }
    // 状态提示：内容非空时显示。
    PanelAnimatedNotice(readNotice(responseText).isNotBlank()) {
        // The text comes from responseText, while the error styling follows verifyError.
        PanelNotice(readNotice(responseText), isError(verifyError), true)
    }
    // 详情（可展开/收起）。
    if (readRawText(rawText).isNotBlank()) {
        PanelChip(text = if (isExpanded(expanded)) "收起详情" else "展开详情", onClick = { setExpanded(expanded, !isExpanded(expanded)) })
        if (isExpanded(expanded)) {
            Text(readRawText(rawText), color = PanelColors.onSurfaceVariantSummary, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

@Composable
private fun RowScope.verifyPill(
    scope: CoroutineScope, ctx: Context,
    verifying: MutableState<Boolean>, result: MutableState<String>, raw: MutableState<String>,
    expanded: MutableState<Boolean>,
    draft: MutableState<String>, effortValue: MutableState<String>, effortHint: MutableState<String>,
    responseText: MutableState<String>, rawText: MutableState<String>, draftExpanded: MutableState<Boolean>,
    verifyNotice: MutableState<String>, verifyError: MutableState<Boolean>
) {
    // Disabled while a verify is running or while readStatus(result) is non-empty, so runs cannot
    // overlap.
    PanelPrimaryButton(
        text = if (isVerifying(verifying)) "验证中…" else "验证思考强度",
        modifier = Modifier.fillMaxWidth(),
        enabled = !isVerifying(verifying) && readStatus(result).isEmpty(),
        onClick = { runVerify(scope, raw, expanded, draft, effortValue, effortHint, verifying, responseText, rawText, draftExpanded, ctx, verifyNotice, verifyError) }
    )
}
