package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.ui.component.PanelChoiceRow
import com.dalralor.andbna.ui.component.PanelEllipsisField
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelSecondaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.CoroutineScope
import top.yukonga.miuix.kmp.basic.Text

/** 通知步按钮：openSettings 时跳系统设置手动开启，否则走允许通知的回调 */
@Composable
internal fun RowScope.notifPermCardButtons(
    openSettings: Boolean,
    onOpenSettings: () -> Unit,
    onAllow: () -> Unit,
) {
    // The same flag picks both the label and the callback, so they always match.
    PanelPrimaryButton(
        text = if (openSettings) "去系统设置开启" else "允许通知",
        modifier = Modifier.weight(1f),
        onClick = if (openSettings) onOpenSettings else onAllow,
    )
}

/** 接入模型 = 接口 + Key + 定主模型。有模型清单时一键选；另留“跳过，稍后再配”入口。 */
@Composable
private fun ColumnScope.ModelStep(
    m: Metrics,
    vm: ModelStepVm,
    scope: kotlinx.coroutines.CoroutineScope,
    onSkip: () -> Unit,
) {
    StepHero(OnboardIcons.model, "接入模型", "这一步现在就能配，也可以稍后再配：没配 Key 的 bot 只回连通测试，不会真的回消息。")
    SectionCard(m, "接口") {
        PanelEllipsisField(vm.api, { vm.api = it }, "https://api.deepseek.com",
            label = "接口地址")
        // Masked input for the key.
        PanelEllipsisField(vm.key, { vm.key = it }, "sk-…", Modifier.padding(top = 10.dp), password = true,
            label = "API Key")
    }
    SectionCard(m, "主模型") {
        // Free text, so a model that is not in any fetched list can still be entered.
        PanelEllipsisField(vm.model, { vm.model = it }, "deepseek-chat", Modifier, false)
        if (vm.models.isNotEmpty()) {
            PanelGroupCard(Modifier.padding(top = 10.dp)) {
                // Selection compares each id with the typed model text, so typing a listed id also
                // marks its row. Tapping a row overwrites the field. No divider follows the last
                // row.
                vm.models.forEachIndexed { idx, id ->
                    PanelChoiceRow(id, selected = vm.model == id,
                        divider = idx != vm.models.lastIndex,
                        onClick = { vm.model = id })
                }
            }
        }
        PanelPillRow(Modifier.padding(top = 10.dp)) {
            // Disabled while vm.reading, so a second read cannot start until the current one
            // clears the flag. The read runs in the caller's scope.
            PanelPrimaryButton(
                text = if (vm.reading) "读取中…" else "读取模型",
                modifier = Modifier.weight(1f), enabled = !vm.reading,
                onClick = { vm.read(scope) })
            PanelSecondaryButton(
                text = "跳过，稍后再配",
                modifier = Modifier.weight(1f), onClick = onSkip)
        }
        // Blank messages take no space.
        if (vm.msg.isNotBlank()) {
            Text(vm.msg, Modifier.padding(top = PanelTokens.ButtonGap), color = PanelColors.onSurfaceVariantSummary, fontSize = PanelTokens.OnboardListNoteSize)
        }
    }
}
