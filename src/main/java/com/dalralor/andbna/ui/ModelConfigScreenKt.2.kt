package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.ui.component.PanelAnimatedNotice
import com.dalralor.andbna.ui.component.PanelEllipsisField
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.CoroutineScope
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference

/**
 * 模型页：接口 · 主模型 · 识图/判定/摘要/搜索槽位 · 思考强度 · 上下文窗口 · 联网搜索，最后是保存。
 */

/** 上下文窗口预设：显示名 -> token 数。 */
private val WINDOW_PRESETS = listOf(
    "64K" to "65536",
    "128K" to "131072",
    "256K" to "262144",
    "512K" to "524288",
    "1M" to "1048576",
)

/** 搜索服务来源（顺序即下拉顺序） */
private val PROVIDERS = listOf("deepseek", "searxng", "custom", "off")
/**
 * Must stay index-aligned with PROVIDERS: the dropdown reports an index, and PROVIDERS[index]
 * turns it back into the stored key.
 */
private val PROVIDER_LABELS = listOf("DeepSeek 官方 /v1/tools", "SearXNG 自建", "自定义 JSON 接口", "关闭")

/** 鉴权方式 */
private val AUTH_MODES = listOf("none", "bearer", "header")
/**
 * Must stay index-aligned with AUTH_MODES, for the same index-to-key mapping as the provider
 * dropdown.
 */
private val AUTH_LABELS = listOf("无", "Authorization: Bearer", "自定义 Header")

/**
 * Body of the model page. All values are hoisted MutableState owned by the caller. Edits here only
 * mutate that state; nothing is persisted until the save button runs save().
 */
@Composable
private fun ColumnScope.modelConfigPageColumn(
    metrics: Metrics,
    scope: CoroutineScope,
    statusText: MutableState<String>,
    searchNotice: MutableState<String>,
    apiUrl: MutableState<String>,
    apiKey: MutableState<String>,
    mainModel: MutableState<String>,
    activeSlot: MutableState<String>,
    slotModelsA: MutableState<String>,
    slotModelsB: MutableState<String>,
    visionModel: MutableState<String>,
    judgeModel: MutableState<String>,
    summaryModel: MutableState<String>,
    searchModel: MutableState<String>,
    thinkingSummary: String,
    thinkingLevel: Int,
    thinkingOn: Boolean,
    thinkingState: MutableState<String>,
    thinkingStateB: MutableState<String>,
    thinkingStateC: MutableState<String>,
    thinkingStateD: MutableState<String>,
    thinkingStateE: MutableState<String>,
    context: Context,
    thinkingStateF: MutableState<String>,
    thinkingStateG: MutableState<String>,
    windowTokens: MutableState<String>,
    windowCustomMode: MutableState<Boolean>,
    searchEnabled: MutableState<Boolean>,
    searchProvider: MutableState<String>,
    searchUrl: MutableState<String>,
    searchAuthMode: MutableState<String>,
    searchHeaderName: MutableState<String>,
    searchHeaderValue: MutableState<String>,
    searchResultPath: MutableState<String>,
    autoSearch: MutableState<Boolean>,
    searchPersona: MutableState<Boolean>,
    ) {
        // Notices are hidden by setting their text blank; any non-blank text shows them.
        PanelAnimatedNotice(visible = statusText.value.isNotBlank()) {
            PanelNotice(text = statusText.value)
        }
        PanelAnimatedNotice(visible = searchNotice.value.isNotBlank()) {
            Column(modifier = Modifier.padding(bottom = 8.dp)) {
                PanelNotice(text = searchNotice.value, fullWidth = true)
            }
        }
        SectionCard(metrics = metrics, title = "接口", spacing = 10.dp) {
            PanelEllipsisField(
                value = apiUrl.value,
                onValueChange = { apiUrl.value = it },
                hint = "https://api.deepseek.com",
                contentDescription = "接口地址",
            )
            // password = true masks the key on screen.
            PanelEllipsisField(
                value = apiKey.value,
                onValueChange = { apiKey.value = it },
                hint = "sk-…",
                password = true,
                contentDescription = "API Key",
            )
        }
        SectionCard(metrics = metrics, title = "主模型") {
            PanelEllipsisField(
                value = mainModel.value,
                onValueChange = { mainModel.value = it },
                hint = "deepseek-chat",
                singleLine = false,
            )
            PanelPillRow(modifier = Modifier.padding(top = 10.dp)) {
                slotPillsContent(
                    scope,
                    activeSlot,
                    apiUrl,
                    apiKey,
                    searchNotice,
                    statusText,
                    slotModelsA,
                    slotModelsB,
                )
            }
        }
        // Read once so all four slot cards compare against the same active slot within this
        // composition.
        val activeSlotValue = activeSlot.value
        val slotIsVision = activeSlotValue == "vision"
        // True whenever any slot is active, not just this one. The same condition is passed to
        // every card.
        val slotHasValue = activeSlotValue.isNotEmpty()
        SlotCard(
            metrics,
            "识图模型",
            "留空则沿用主模型；收到图片时用这个模型识图。",
            visionModel.value,
            mainModel.value,
            slotIsVision,
            slotHasValue,
            { visionModel.value = it },
            { readInto(scope, apiUrl, apiKey, searchNotice, statusText, activeSlot, slotModelsA, slotModelsB, "vision") },
        )
        SlotCard(
            metrics,
            "判定模型",
            "留空则沿用主模型；「回复判定」只回一个 0/1，配个便宜模型更省。",
            judgeModel.value,
            mainModel.value,
            activeSlotValue == "judge",
            activeSlotValue.isNotEmpty(),
            { judgeModel.value = it },
            { readInto(scope, apiUrl, apiKey, searchNotice, statusText, activeSlot, slotModelsA, slotModelsB, "judge") },
        )
        SlotCard(
            metrics,
            "摘要模型",
            "留空则沿用主模型；上下文压缩时用它把旧对话并成一段摘要。",
            summaryModel.value,
            mainModel.value,
            activeSlotValue == "summary",
            activeSlotValue.isNotEmpty(),
            { summaryModel.value = it },
            { readInto(scope, apiUrl, apiKey, searchNotice, statusText, activeSlot, slotModelsA, slotModelsB, "summary") },
        )
        SlotCard(
            metrics,
            "搜索模型",
            "留空则沿用主模型；#搜 / #读 把结果按人格转述成中文时用它（一次一条，配便宜的就够）。",
            searchModel.value,
            mainModel.value,
            activeSlotValue == "search",
            activeSlotValue.isNotEmpty(),
            { searchModel.value = it },
            { readInto(scope, apiUrl, apiKey, searchNotice, statusText, activeSlot, slotModelsA, slotModelsB, "search") },
        )
        SectionCard(metrics = metrics, title = "思考强度", spacing = 10.dp) {
            thinkingContent(
                thinkingSummary,
                thinkingLevel,
                thinkingOn,
                thinkingState,
                thinkingStateB,
                thinkingStateC,
                searchNotice,
                thinkingStateD,
                statusText,
                thinkingStateE,
                scope,
                context,
                thinkingStateF,
                activeSlot,
                apiUrl,
                apiKey,
                mainModel,
                thinkingStateG,
            )
        }

        // 上下文窗口：不在预设档位里的值，或手动切到自定义时，走自定义编辑框。
        val windowIndex = WINDOW_PRESETS.indexOfFirst { it.second == windowTokens.value.trim() }
        // Custom mode wins whenever the user forces it, or the stored value matches no preset. For
        // example, " 131072 " trims to 131072, matching 128K at index 1, while 100000 gives index
        // -1, so the custom editor opens.
        val windowCustom = windowCustomMode.value || windowIndex < 0
        SectionCard(metrics = metrics, title = "上下文窗口") {
            contextWindowContent(
                windowCustom,
                windowIndex,
                windowTokens,
                searchNotice,
                windowCustomMode,
                statusText,
            )
        }

        SectionCard(metrics = metrics, title = "联网搜索") {
            SwitchPreference(
                checked = searchEnabled.value,
                onCheckedChange = { searchEnabled.value = it },
                title = "联网搜索",
                summary = if (searchEnabled.value) "已开启 · #搜 / #读 与自动搜索都可用" else "已关闭 · 不发送任何联网请求",
            )
            // The summary appends the search address for providers that use one, with a
            // placeholder when it is blank. For "off" nothing is appended.
            OverlayDropdownPreference(
                items = PROVIDER_LABELS,
                selectedIndex = PROVIDERS.indexOf(searchProvider.value).coerceAtLeast(0),
                title = "搜索服务",
                summary = providerLabel(searchProvider.value) + when (searchProvider.value) {
                    "deepseek" -> "（用主模型 Key 调 /v1/tools）"
                    "off" -> ""
                    else -> "（" + searchUrl.value.ifBlank { "还没填地址" } + "）"
                },
                insideMargin = PanelTokens.PrefInside,
                onSelectedIndexChange = { index ->
                    searchProvider.value = PROVIDERS[index]
                    searchNotice.value = ""
                    statusText.value = "搜索服务已选「${PROVIDER_LABELS[index]}」，点保存才落盘"
                },
            )
            // Only the self-hosted and custom providers need an address and auth. The DeepSeek
            // entry reuses the main API key, and "off" needs nothing.
            if (searchProvider.value == "searxng" || searchProvider.value == "custom") {
                PanelEllipsisField(
                    value = searchUrl.value,
                    onValueChange = { searchUrl.value = it },
                    hint = if (searchProvider.value == "searxng") "https://searx.example.com" else "https://api.example.com/search?q={query}",
                    singleLine = true,
                    contentDescription = "搜索地址",
                )
                // The header fields below and both dropdown values all use this coerced mode, not
                // the raw searchAuthMode, so what is shown always matches the highlighted entry.
                val authMode = authModeCoerced(searchAuthMode.value, searchProvider.value)
                OverlayDropdownPreference(
                    items = AUTH_LABELS,
                    selectedIndex = AUTH_MODES.indexOf(authMode).coerceAtLeast(0),
                    title = "鉴权",
                    summary = AUTH_LABELS[AUTH_MODES.indexOf(authMode)],
                    insideMargin = PanelTokens.PrefInside,
                    onSelectedIndexChange = { index ->
                        searchAuthMode.value = AUTH_MODES[index]
                        statusText.value = "鉴权已选「${AUTH_LABELS[index]}」，点保存才落盘"
                    },
                )
                // The header name and value are asked for only in header mode. The value field is
                // masked like the API key.
                if (authMode == "header") {
                    PanelEllipsisField(
                        value = searchHeaderName.value,
                        onValueChange = { searchHeaderName.value = it },
                        hint = "X-API-Key",
                        singleLine = true,
                        contentDescription = "Header 名",
                    )
                    PanelEllipsisField(
                        value = searchHeaderValue.value,
                        onValueChange = { searchHeaderValue.value = it },
                        hint = "值（不会写进日志）",
                        password = true,
                        contentDescription = "Header 值",
                    )
                }
            }
            // Only the custom JSON provider needs a result field path.
            if (searchProvider.value == "custom") {
                PanelEllipsisField(
                    value = searchResultPath.value,
                    onValueChange = { searchResultPath.value = it },
                    hint = "results[].title,url,summary",
                    singleLine = true,
                    contentDescription = "结果字段路径",
                )
            }
            SwitchPreference(
                checked = autoSearch.value,
                onCheckedChange = { autoSearch.value = it },
                title = "让模型自己决定要不要查",
                summary = if (autoSearch.value) {
                    "已开启 · 聊天时它拿不准/需要最新信息就自己先搜再答（一条最多搜 5 次）"
                } else {
                    "已关闭 · 只有 #搜 / #读 和「最近/新闻/价格」这类触发词才联网"
                },
            )
            // 搜索结果处理方式：开 = 搜完按人格合成一段自然回答；
            // 关 = 「标题｜摘要 + 链接逐条贴」原始列表。
            SwitchPreference(
                checked = searchPersona.value,
                onCheckedChange = { searchPersona.value = it },
                title = "搜索结果人设化回答",
                summary = if (searchPersona.value) {
                    "已开启 · 搜完按人格合成一段自然回答（至多 1 条干净链接），不列清单"
                } else {
                    "已关闭 · 原始列表贴法（标题｜摘要 + 链接逐条贴，调试/对比用）"
                },
            )
            // Explanatory text only. The numbers shown (5 rounds, pricing) are not read from or
            // enforced by this screen.
            Text(
                text = "不用打前缀：聊天里它不确定就会自己搜（「最近/今天/新闻/多少钱/价格/什么时候/谁是/查一下」这类词也会兜底搜一次），最多连查 5 轮。#搜 / #读 只有主人能用，别人发 # 就是普通聊天。回复都是一段话，最多附一条链接。中转站/第三方模型通常没有 /v1/tools，请改用「SearXNG 自建」或「自定义 JSON 接口」（#读 抓正文只有 DeepSeek 官方支持）。关掉「人设化回答」= 回到原始列表贴法。DeepSeek 官方计费：每 1000 次成功请求 5 元。",
                modifier = Modifier.padding(top = 6.dp),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = 13.sp,
            )
        }

        SectionCard(metrics = metrics) {
            PanelPrimaryButton(
                text = "保存",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    save(
                        context, apiUrl, apiKey, mainModel,
                        visionModel, judgeModel, summaryModel, searchModel,
                        windowTokens, searchEnabled, searchPersona, autoSearch, thinkingStateE,
                        searchProvider, searchUrl, searchAuthMode, searchHeaderName, searchHeaderValue,
                        searchResultPath, searchNotice, statusText,
                    )
                },
            )
            Text(
                text = "保存会同时写入接口地址、API Key、主模型、识图/判定/摘要三个槽位、上下文窗口、联网开关与思考强度；没点保存前改的值不落盘。",
                modifier = Modifier.padding(top = 8.dp),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = 13.sp,
            )
        }
}
