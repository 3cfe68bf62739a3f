/*
 * Shared input widgets for the bot add/edit forms. None of them stores anything: each takes its
 * current value and reports changes through a callback, so the caller owns the data. The secret
 * field and the per-bot model fields reuse PanelEllipsisField, whose password mode masks the text
 * and adds a reveal toggle. The persona picker wraps a miuix dropdown and adds a delete button
 * whose icon comes from ComposableSingletonsBotFormParts.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalralor.andbna.local.PersonaAssets
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference

/** 新增 / 编辑 bot 共用的表单件。 */

/** AppSecret 输入：默认遮住，带显示/隐藏（[SecretEyeButton]）。 */
@Composable
fun BotSecretField(value: String, onValueChange: (String) -> Unit, hint: String) {
    PanelEllipsisField(value, onValueChange, hint = hint, password = true, contentDescription = "AppSecret", label = "AppSecret")
}

/** 人格下拉：首项「不设置」；选中的是自定义人格时旁边给一个删除按钮。 */
@Composable
fun PersonaPicker(
    personas: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Index 0 is the extra 「不设置」 entry, so list positions are shifted by one. With personas
        // [A, B] and B selected, indexOf gives 1 and the dropdown shows index 2. Choosing index 2
        // reports personas[1] = B, and choosing 0 reports an empty string. A selected name missing
        // from the list gives indexOf −1, which lands on 0.
        OverlayDropdownPreference(
            title = "人格",
            items = listOf("不设置") + personas,
            selectedIndex = personas.indexOf(selected) + 1,
            onSelectedIndexChange = { onSelect(if (it == 0) "" else personas[it - 1]) },
            modifier = Modifier.weight(1f),
            insideMargin = PanelTokens.PrefInside,
        )
        // The button appears only when PersonaAssets.isCustom accepts the current selection. It
        // reports that name and leaves the removal to the caller.
        if (PersonaAssets.isCustom(selected)) {
            IconButton(onClick = { onDelete(selected) }, content = ComposableSingletonsBotFormParts.getDeletePersonaIcon())
        }
    }
}

/** 模型来源：默认用全局模型；关掉后单独填 Key / API 地址 / 模型。 */
@Composable
fun LlmSourceFields(
    useGlobal: Boolean,
    onUseGlobal: (Boolean) -> Unit,
    key: String, onKey: (String) -> Unit,
    api: String, onApi: (String) -> Unit,
    model: String, onModel: (String) -> Unit,
) {
    SwitchPreference(
        title = "使用全局模型",
        summary = if (useGlobal) "跟随「模型配置」" else "单独填 Key / API / 模型",
        checked = useGlobal,
        onCheckedChange = onUseGlobal,
        insideMargin = PanelTokens.PrefInside,
    )
    // While the switch is on, the three fields are not composed at all. Their values stay with the
    // caller, so turning the switch off again shows what was typed before.
    if (!useGlobal) {
        PanelEllipsisField(key, onKey, hint = "sk-…", password = true, contentDescription = "API Key", label = "API Key")
        PanelEllipsisField(api, onApi, hint = "https://api.deepseek.com", contentDescription = "API 地址", label = "API 地址")
        PanelEllipsisField(model, onModel, hint = "deepseek-chat", contentDescription = "模型", label = "模型")
    }
}
