/*
 * Shows a settings page for the chat model endpoint, four extra model slots, reasoning effort,
 * context window size and web search. ModelConfigScreen reads every stored value once into
 * remembered MutableState holders and passes them down through modelConfigContent to
 * modelConfigPageColumn, whose fields edit them in place; nothing is stored until the Save button
 * calls save, then ModelPrefs.save. A read-model button runs readInto, which fetches the model
 * catalog on the IO dispatcher, marks the requesting slot in activeSlot and, on success, sets
 * pickKind so the bottom-sheet picker opens; pick then writes the chosen name into that slot and
 * closes the sheet. The verify button runs runVerify, which calls BotHost.verifyReasoning off the
 * main thread and maps its JSON reply into the result line, the detail text and the failure flag.
 */
package com.dalralor.andbna.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.ModelCatalog
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.ui.component.PanelAnimatedNotice
import com.dalralor.andbna.ui.component.PanelChip
import com.dalralor.andbna.ui.component.PanelEllipsisField
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

// Constant lists used by the model configuration screen: effort levels, window size
// presets, provider and authentication choices, and the menu items built from them.
private val EFFORT_DISPLAYS = listOf("None", "Minimal", "Low", "Medium", "High", "Xhigh", "Ultra", "Max")

/**
 * Each pair is a display label and the token count as a decimal string, for example "128K" to
 * "131072" (128 × 1024); the string form is matched exactly against the trimmed stored window
 * value.
 */
private val WINDOW_PRESETS = listOf("64K" to "65536", "128K" to "131072", "256K" to "262144", "512K" to "524288", "1M" to "1048576")

/**
 * Five preset labels plus one trailing item, so lastIndex (5) is the custom entry that
 * windowSectionContent treats as "open the free-text field".
 */
private val WINDOW_ITEMS = WINDOW_PRESETS.map { it.first } + listOf("\u81ea\u5b9a\u4e49\u2026")

/**
 * Provider ids stored under search_provider; their order must match PROVIDER_LABELS because the
 * dropdown maps a selected label index straight back to the id at the same index.
 */
private val PROVIDERS = listOf("deepseek", "searxng", "custom", "off")

/**
 * Display labels, index-aligned with PROVIDERS; providerLabel falls back to index 0 for an unknown
 * id.
 */
private val PROVIDER_LABELS = listOf("DeepSeek 官方（默认）", "SearXNG 自建", "自定义 JSON 接口", "关闭（不联网）")

/**
 * Auth mode ids, index-aligned with AUTH_LABELS; authModeCoerced always yields one of these three,
 * so indexOf on its result is never -1.
 */
private val AUTH_MODES = listOf("none", "bearer", "header")

/**
 * Labels for the auth dropdown in the same order as AUTH_MODES.
 */
private val AUTH_LABELS = listOf("无", "Bearer（用主模型 Key）", "自定义 Header…")

/**
 * Ten menu entries: index 0 clears the effort, indexes 1 to 8 map to EFFORT_DISPLAYS[idx - 1], and
 * lastIndex (9) opens custom input. For example, a stored "high" matches display index 4, so its
 * menu index is 5.
 */
private val EFFORT_ITEMS = listOf("\u4e0d\u6307\u5b9a\uff08\u7528\u5e73\u53f0\u9ed8\u8ba4\uff09") + EFFORT_DISPLAYS + listOf("\u81ea\u5b9a\u4e49\u2026")

/** 模型页的设置：读 andbna_local 里 BotStore 的 llm_* / search_* 键；保存写回 BotStore，再重写 llm.json。 */
private object ModelPrefs {
    // Every stored setting comes back as a String, so callers add their own defaults with ifBlank
    // or compare against "0" for flags.
    fun read(ctx: Context, key: String): String = SettingsPrefs.get(ctx, key)

    // Assigns all sixteen values through BotStore's Context extension properties, then rewrites
    // the JSON file; the caller passes auth already packed by authWire.
    fun save(
        ctx: Context, api: String, key: String, model: String, vision: String, judge: String,
        summary: String, search: String, window: String, webSearch: Boolean, personaStyle: Boolean,
        autoDecide: Boolean, effort: String, provider: String, base: String, auth: String, fields: String,
    ) = with(BotStore) {
        ctx.llmApi = api; ctx.llmKey = key; ctx.llmModel = model
        ctx.llmVisionModel = vision; ctx.llmJudgeModel = judge; ctx.llmSummaryModel = summary; ctx.llmSearchModel = search
        ctx.llmContextWindow = window; ctx.webSearchEnabled = webSearch; ctx.searchPersonaStyle = personaStyle
        ctx.searchAutoDecide = autoDecide; ctx.llmReasoningEffort = effort
        ctx.searchProvider = provider; ctx.searchBase = base; ctx.searchAuth = auth; ctx.searchFields = fields
        // Runs after every property above has been assigned, so the rewritten file reflects the
        // complete new set, not a half-updated one.
        writeLlmJson(ctx)
    }
}

/**
 * Root of the page. It owns all editable state and the picker sheet; the settings themselves are
 * stored only when Save is pressed.
 */
@Composable
fun ModelConfigScreen(metrics: Metrics, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each remember block reads storage only on first composition, so later edits live in memory
    // until saved and are not reloaded while the screen stays composed.
    val llmApi = remember { mutableStateOf(ModelPrefs.read(context, "llm_api")) }
    val llmKey = remember { mutableStateOf(ModelPrefs.read(context, "llm_key")) }
    val llmModel = remember { mutableStateOf(ModelPrefs.read(context, "llm_model")) }
    val visionModel = remember { mutableStateOf(ModelPrefs.read(context, "llm_vision_model")) }
    val judgeModel = remember { mutableStateOf(ModelPrefs.read(context, "llm_judge_model")) }
    val summaryModel = remember { mutableStateOf(ModelPrefs.read(context, "llm_summary_model")) }
    val searchModel = remember { mutableStateOf(ModelPrefs.read(context, "llm_search_model")) }
    val contextWindow = remember {
        // A blank stored window falls back to "131072", which is the 128K preset, so a fresh
        // install lands on a preset rather than in custom mode.
        mutableStateOf(ModelPrefs.read(context, "llm_context_window").ifBlank { "131072" })
    }
    // 联网搜索总开关：只有存成 "0" 才算关。
    val webSearchEnabled = remember {
        mutableStateOf(ModelPrefs.read(context, "web_search_enabled").trim() != "0")
    }
    // 搜索语气：人设回答，默认开。
    val personaStyle = remember {
        mutableStateOf(ModelPrefs.read(context, "search_persona_style").trim() != "0")
    }
    // 是否由模型自行判断要不要查网；默认开。
    val autoDecide = remember {
        mutableStateOf(ModelPrefs.read(context, "search_auto_decide").trim() != "0")
    }
    // Set when the user picks the custom window entry; combined below with "value matches no
    // preset" to decide whether the text field is shown.
    val windowCustomMode = remember { mutableStateOf(false) }
    val searchProviderId = remember {
        // Blank defaults to "deepseek", so the provider dropdown and providerLabel start on index
        // 0.
        mutableStateOf(ModelPrefs.read(context, "search_provider").ifBlank { "deepseek" })
    }
    val searchBase = remember { mutableStateOf(ModelPrefs.read(context, "search_base")) }
    val searchFields = remember { mutableStateOf(ModelPrefs.read(context, "search_fields")) }
    // 附加鉴权拆成「方案/字段名/值」三个独立字段。
    val searchAuth = remember { ModelPrefs.read(context, "search_auth") }
    // The three parts are parsed from the packed string, e.g. "header:X-Key=abc" gives mode
    // "header", name "X-Key", value "abc"; an unrecognised string gives mode "", which
    // authModeCoerced resolves later.
    val authMode = remember { mutableStateOf(authModeOf(searchAuth)) }
    val authName = remember { mutableStateOf(authNameOf(searchAuth)) }
    val authValue = remember { mutableStateOf(authValueOf(searchAuth)) }
    // 思考力度：预设等级读取时统一规整成小写。
    val reasoningEffort = remember {
        val raw = ModelPrefs.read(context, "llm_reasoning_effort").trim()
        // Only a case-insensitive match against EFFORT_DISPLAYS is lowercased, so "High" becomes
        // "high", while a custom value such as "Default" keeps its case.
        mutableStateOf(if (effortPresetIndex(raw) >= 0) raw.lowercase() else raw)
    }
    val effortCustom = remember { mutableStateOf(false) }
    // These three values are recomputed on every recomposition from reasoningEffort, so the
    // dropdown follows any change to the effort state immediately.
    val storedEffort = reasoningEffort.value.trim()
    val presetIndex = effortPresetIndex(storedEffort)
    // Custom is chosen either by the user's menu pick or because a non-empty stored value matches
    // no preset, e.g. "default" gives presetIndex -1 and thus custom.
    val isCustom = effortCustom.value || (storedEffort.isNotEmpty() && presetIndex < 0)
    // Maps to the EFFORT_ITEMS position: custom gives 9, empty gives 0, and preset i gives i + 1.
    val effortIndex = if (isCustom) EFFORT_ITEMS.lastIndex
        else if (storedEffort.isEmpty()) 0
        else presetIndex + 1
    // Verify state: verifying disables the button, verifyLine and verifyDetail hold the parsed
    // reply, verifyFailed colours the notice and detailExpanded toggles the raw detail.
    val verifying = remember { mutableStateOf(false) }
    val verifyLine = remember { mutableStateOf("") }
    val verifyDetail = remember { mutableStateOf("") }
    val verifyFailed = remember { mutableStateOf(false) }
    val detailExpanded = remember { mutableStateOf(false) }
    // Holds the target of a running catalog read ("main", "vision", "judge", "summary" or
    // "search") and "" when idle; every read button is disabled while it is non-empty.
    val activeSlot = remember { mutableStateOf("") }
    // 正在选择的模型种类：空 = 选择器没开。
    val pickKind = remember { mutableStateOf("") }
    // Filled by readInto on success and shown by the picker; replaced with an empty list when a
    // read fails.
    val modelOptions = remember { mutableStateOf(emptyList<String>()) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    // A lambda remembered per onBack instance, so BackHandler gets the same object across
    // recompositions until onBack changes.
    val leave = remember(onBack) { { onBack() } }
    BackHandler(onBack = leave)
    val s = PanelColors.surface
    val titleBar = @Composable {
        modelConfigHeaderSlot(onBack = onBack)
    }
    val pageBody = @Composable { padding: PaddingValues ->
        modelConfigContent(
            metrics = metrics,
            scope = scope,
            notice = notice,
            error = error,
            llmApi = llmApi,
            llmKey = llmKey,
            llmModel = llmModel,
            activeSlot = activeSlot,
            modelOptions = modelOptions,
            pickKind = pickKind,
            visionModel = visionModel,
            judgeModel = judgeModel,
            summaryModel = summaryModel,
            searchModel = searchModel,
            storedEffort = storedEffort,
            effortIndex = effortIndex,
            isCustom = isCustom,
            verifyLine = verifyLine,
            verifyDetail = verifyDetail,
            detailExpanded = detailExpanded,
            effortCustom = effortCustom,
            reasoningEffort = reasoningEffort,
            context = context,
            verifying = verifying,
            verifyFailed = verifyFailed,
            contextWindow = contextWindow,
            windowCustomMode = windowCustomMode,
            webSearchEnabled = webSearchEnabled,
            searchProviderId = searchProviderId,
            searchBase = searchBase,
            authMode = authMode,
            authName = authName,
            authValue = authValue,
            searchFields = searchFields,
            autoDecide = autoDecide,
            personaStyle = personaStyle,
            padding = padding
        )
    }
    // The sheet is composed after the Scaffold, so it draws over the page; it stays up while
    // pickKind is non-blank.
    Scaffold(topBar = titleBar, containerColor = s, content = pageBody)
    if (pickKind.value.isNotBlank()) {
        // Any kind other than the four named ones, in practice "main", gets the main-model title,
        // matching the else branch of selected below.
        val pickTitle = when (pickKind.value) {
            "vision" -> "选择识图模型"
            "judge" -> "选择判定模型"
            "summary" -> "选择摘要模型"
            "search" -> "选择搜索模型"
            else -> "选择主模型"
        }
        // Both callbacks are remembered without keys; they only capture MutableState holders that
        // are themselves remembered for the screen's lifetime.
        ModelPickSheet(
            title = pickTitle,
            models = modelOptions.value,
            selected = when (pickKind.value) {
                "vision" -> visionModel.value
                "judge" -> judgeModel.value
                "summary" -> summaryModel.value
                "search" -> searchModel.value
                else -> llmModel.value
            },
            onPick = remember {
                { item: String ->
                    pick(
                        pendingPick = pickKind,
                        mainModel = llmModel,
                        visionModel = visionModel,
                        judgeModel = judgeModel,
                        summaryModel = summaryModel,
                        searchModel = searchModel,
                        notice = notice,
                        error = error,
                        model = item
                    )
                }
            },
            onDismiss = remember { { pickKind.value = "" } }
        )
    }
}

/**
 * Validates the endpoint fields, resets old verify output, then runs the check on the IO
 * dispatcher and writes the parsed reply back on the launching scope. Callers pass the page's
 * error state as verifyHint and its notice state as verifyNote.
 */
private fun runVerify(
    scope: CoroutineScope,
    apiUrl: MutableState<String>,
    apiKey: MutableState<String>,
    verifyHint: MutableState<String>,
    effort: MutableState<String>,
    verifyNote: MutableState<String>,
    verifyBusy: MutableState<Boolean>,
    verifyLine: MutableState<String>,
    verifyDetail: MutableState<String>,
    detailExpanded: MutableState<Boolean>,
    context: Context,
    mainModel: MutableState<String>,
    verifyFailed: MutableState<Boolean>
) {
    // Without an address and key no request is made; only the hint is set, and busy and the old
    // result are left as they were.
    if (textValue(apiUrl).isBlank() || textValue(apiKey).isBlank()) {
        setTextValue(verifyHint, "先填「接口地址」和「API Key」，再验证思考强度")
        return
    }
    // 没设强度时提示:这次验证只代表平台默认行为。
    setTextValue(verifyNote, if (textValue(effort).isBlank()) "当前未设置思考强度，这次验证等于平台默认行为" else "")
    // Old hint, line, detail and expanded flag are cleared before the request starts, so no earlier
    // result shows while busy.
    setTextValue(verifyHint, "")
    // Busy is set before launch so the button disables within the same frame as the click.
    setFlagValue(verifyBusy, true)
    setTextValue(verifyLine, "")
    setTextValue(verifyDetail, "")
    setFlagValue(detailExpanded, false)
    scope.launch {
        // verifyReasoning is a blocking call, so it runs on the IO dispatcher; the state writes
        // after it happen back on the scope's own dispatcher.
        val raw = withContext(Dispatchers.IO) {
            runVerifyRaw(context, apiUrl, apiKey, mainModel, effort)
        }
        // A reply that is not valid JSON yields null, and the optString calls below then fall back
        // to empty strings.
        val result = runCatching { JSONObject(raw) }.getOrNull()
        setFlagValue(verifyBusy, false)
        // An empty or missing "line" is replaced with a fixed failure text, so the result notice
        // always has something to show.
        setTextValue(verifyLine, result?.optString("line").orEmpty().ifBlank { "失败：验证没有返回结论" })
        setTextValue(verifyDetail, result?.optString("detail").orEmpty())
        // Only the exact "state" value "fail" marks the result as failed; any other or missing
        // state counts as not failed.
        setFlagValue(verifyFailed, result?.optString("state") == "fail")
    }
}

/** 按当前待选目标,把选中的模型填进对应字段。 */
private fun pick(
    pendingPick: MutableState<String>,
    mainModel: MutableState<String>,
    visionModel: MutableState<String>,
    judgeModel: MutableState<String>,
    summaryModel: MutableState<String>,
    searchModel: MutableState<String>,
    notice: MutableState<String>,
    error: MutableState<String>,
    model: String
) {
    // An unknown or empty pending kind writes no slot, yet the sheet is still closed and the
    // notice set below.
    when (textValue(pendingPick)) {
        "main" -> setTextValue(mainModel, model)
        "vision" -> setTextValue(visionModel, model)
        "judge" -> setTextValue(judgeModel, model)
        "summary" -> setTextValue(summaryModel, model)
        "search" -> setTextValue(searchModel, model)
    }
    // Clearing the kind is what closes the picker, because the screen shows the sheet only while
    // it is non-blank.
    setTextValue(pendingPick, "")
    // The notice reminds the user the value is held in memory only until Save is pressed.
    setTextValue(notice, "已填入「$model」，点保存才落盘")
    setTextValue(error, "")
}

/**
 * Thin wrapper so the Scaffold topBar gets a parameterless composable.
 */
@Composable
private fun modelConfigHeaderSlot(onBack: () -> Unit) {
    ModelConfigHeader(onBack)
}

/**
 * Lays out the scrollable body inside the Scaffold's padding and passes every state holder on, in
 * order, to modelConfigPageColumn.
 */
@Composable
private fun modelConfigContent(
    metrics: Metrics,
    scope: CoroutineScope,
    notice: MutableState<String>,
    error: MutableState<String>,
    llmApi: MutableState<String>,
    llmKey: MutableState<String>,
    llmModel: MutableState<String>,
    activeSlot: MutableState<String>,
    modelOptions: MutableState<List<String>>,
    pickKind: MutableState<String>,
    visionModel: MutableState<String>,
    judgeModel: MutableState<String>,
    summaryModel: MutableState<String>,
    searchModel: MutableState<String>,
    storedEffort: String,
    effortIndex: Int,
    isCustom: Boolean,
    verifyLine: MutableState<String>,
    verifyDetail: MutableState<String>,
    detailExpanded: MutableState<Boolean>,
    effortCustom: MutableState<Boolean>,
    reasoningEffort: MutableState<String>,
    context: Context,
    verifying: MutableState<Boolean>,
    verifyFailed: MutableState<Boolean>,
    contextWindow: MutableState<String>,
    windowCustomMode: MutableState<Boolean>,
    webSearchEnabled: MutableState<Boolean>,
    searchProviderId: MutableState<String>,
    searchBase: MutableState<String>,
    authMode: MutableState<String>,
    authName: MutableState<String>,
    authValue: MutableState<String>,
    searchFields: MutableState<String>,
    autoDecide: MutableState<Boolean>,
    personaStyle: MutableState<Boolean>,
    padding: PaddingValues
) {
    // The padding from Scaffold keeps the content below the title bar; vertical scrolling lets the
    // long settings list fit small screens.
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
    ) {
        PageColumn(metrics) {
            modelConfigPageColumn(
                metrics, scope, notice, error, llmApi, llmKey, llmModel, activeSlot,
                modelOptions, pickKind, visionModel, judgeModel, summaryModel, searchModel, storedEffort,
                effortIndex, isCustom, verifyLine, verifyDetail, detailExpanded, effortCustom,
                reasoningEffort, context, verifying, verifyFailed, contextWindow, windowCustomMode,
                webSearchEnabled, searchProviderId, searchBase, authMode, authName, authValue, searchFields,
                autoDecide, personaStyle
            )
        }
    }
}

// ---------- 思考强度（可选项） ----------
// 官方 DeepSeek 的 reasoning_effort 取值（小写）。其余模型不一定支持，所以「不指定」
// 放在第一项——它给出的值是空串，发送时干脆不带这个字段，交给各家平台的默认。

/** 「读取模型」按钮：读取主模型（"main"）。 */
@Composable
private fun RowScope.readModelPill(
    scope: CoroutineScope, status: MutableState<String>,
    apiUrl: MutableState<String>, apiKey: MutableState<String>,
    error: MutableState<String>, notice: MutableState<String>,
    models: MutableState<List<String>>, sheetFor: MutableState<String>
) {
    // The label changes only when the main slot is the one reading, but the button is disabled
    // whenever any slot read is running.
    PanelPrimaryButton(
        text = if (textValue(status) == "main") "读取中…" else "读取模型",
        modifier = Modifier.fillMaxWidth(),
        enabled = textValue(status).isEmpty(),
        onClick = { readInto(scope, apiUrl, apiKey, error, notice, status, models, sheetFor, "main") }
    )
}

/** 思考强度区：一个「取值」下拉 + 说明 + 验证按钮 + 折叠诊断。 */
@Composable
private fun ColumnScope.effortSection(
    effortValue: String, effortIndex: Int, customEffort: Boolean,
    responseText: MutableState<String>, rawText: MutableState<String>, expanded: MutableState<Boolean>,
    error: MutableState<String>, customEffortState: MutableState<Boolean>, effortHint: MutableState<String>,
    effortValueState: MutableState<String>, scope: CoroutineScope, ctx: Context,
    verifying: MutableState<Boolean>, activeSlot: MutableState<String>, apiUrl: MutableState<String>,
    apiKey: MutableState<String>, mainModel: MutableState<String>, verifyError: MutableState<Boolean>
) {
    // Every selection first clears the response, raw text, expanded flag and error, so earlier
    // results are never shown against a new value.
    OverlayDropdownPreference(
        items = EFFORT_ITEMS,
        selectedIndex = effortIndex,
        title = "取值",
        summary = if (effortValue.isEmpty()) "不指定 = 请求体不带该字段" else "发送值 = $effortValue",
        insideMargin = PanelTokens.PrefInside,
        onSelectedIndexChange = { idx ->
            setTextValue(responseText, ""); setTextValue(rawText, ""); setFlagValue(expanded, false); setTextValue(error, "")
            when {
                // Choosing custom only raises the flag and sets a hint; the current effort value
                // is kept so the user can edit it in the field.
                idx == EFFORT_ITEMS.lastIndex -> {
                    setFlagValue(customEffortState, true)
                    setTextValue(effortHint, "填任意取值（各家不同，例如 default），填完点确定")
                }
                // Index 0 empties the value, so the request is sent without a reasoning_effort
                // field.
                idx == 0 -> {
                    setFlagValue(customEffortState, false); setTextValue(effortValueState, "")
                    setTextValue(effortHint, "已选「不指定」：请求体里不带 reasoning_effort")
                }
                else -> {
                    // Menu index minus one selects the display name, then effortWire lowercases
                    // it, e.g. idx 6 gives "Xhigh" and sends "xhigh".
                    setFlagValue(customEffortState, false); setTextValue(effortValueState, effortWire(EFFORT_DISPLAYS[idx - 1]))
                    setTextValue(effortHint, "已选「${EFFORT_DISPLAYS[idx - 1]}」，发送值 ${textValue(effortValueState)}，点保存才落盘")
                }
            }
        },
    )
    // effortValue is the snapshot taken at composition, so this line follows the same state as the
    // dropdown summary.
    Text(
        if (effortValue.isEmpty()) "本次发送：不带 reasoning_effort（用平台默认）"
        else "本次发送值 = $effortValue（列表里的大写只用于显示）",
        color = PanelColors.primary, fontSize = 13.sp,
        modifier = Modifier.padding(start = 4.dp)
    )
    // customEffort is the screen's isCustom, which stays true for any non-empty value that matches
    // no preset even after the flag is cleared.
    if (customEffort) {
        PanelEllipsisField(
            value = textValue(effortValueState),
            onValueChange = { setTextValue(effortValueState, it) },
            hint = "填任意值，例如 default",
            label = "自定义思考强度"
        )
        // Confirm only hides the field. onValueChange has already written every keystroke to
        // effortValueState.
        PanelChip(text = "确定", onClick = { setFlagValue(customEffortState, false) })
    }
    Text(
        "官方 DeepSeek 的取值为 None / Minimal / Low / Medium / High / Xhigh / Ultra / Max（发送时用小写）；不是所有模型都支持，留空最安全。",
        color = PanelColors.onSurfaceVariantSummary, fontSize = 13.sp,
        modifier = Modifier.padding(top = 6.dp)
    )
    // The verify button sits in its own pill row, the same layout used by the read-model buttons.
    PanelPillRow(modifier = Modifier.padding(top = 10.dp)) {
        verifyPill(scope, ctx, verifying, activeSlot, apiUrl,
            apiKey, error, effortValueState, effortHint, responseText, rawText, expanded, mainModel, verifyError)
    }
    // 状态提示：内容非空时显示。
    PanelAnimatedNotice(textValue(responseText).isNotBlank()) {
        // The notice's error styling follows the failure flag set by runVerify from the reply's
        // "state".
        PanelNotice(textValue(responseText), flagValue(verifyError), true)
    }
    // 详情（可展开/收起）。
    if (textValue(rawText).isNotBlank()) {
        // The toggle appears only when a detail string exists; runVerify resets expanded to false
        // before each run.
        PanelChip(text = if (flagValue(expanded)) "收起详情" else "展开详情", onClick = { setFlagValue(expanded, !flagValue(expanded)) })
        if (flagValue(expanded)) {
            // Monospace keeps raw diagnostic text aligned as it came back.
            Text(textValue(rawText), color = PanelColors.onSurfaceVariantSummary, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/**
 * Button that starts runVerify with the page's current address, key, main model and effort.
 */
@Composable
private fun RowScope.verifyPill(
    scope: CoroutineScope, ctx: Context,
    verifying: MutableState<Boolean>, activeSlot: MutableState<String>, apiUrl: MutableState<String>,
    apiKey: MutableState<String>,
    error: MutableState<String>, effortValue: MutableState<String>, effortHint: MutableState<String>,
    responseText: MutableState<String>, rawText: MutableState<String>, expanded: MutableState<Boolean>,
    mainModel: MutableState<String>, verifyError: MutableState<Boolean>
) {
    // Disabled while a verify is running or while textValue(activeSlot) is non-empty, so runs cannot
    // overlap.
    PanelPrimaryButton(
        text = if (flagValue(verifying)) "验证中…" else "验证思考强度",
        modifier = Modifier.fillMaxWidth(),
        enabled = !flagValue(verifying) && textValue(activeSlot).isEmpty(),
        onClick = { runVerify(scope, apiUrl, apiKey, error, effortValue, effortHint, verifying, responseText, rawText, expanded, ctx, mainModel, verifyError) }
    )
}

/** 上下文窗口预设单选 + 自定义输入。 */
@Composable
private fun ColumnScope.windowSectionContent(
    useCustom: Boolean,
    windowPresetIndex: Int,
    windowValue: MutableState<String>,
    error: MutableState<String>,
    customState: MutableState<Boolean>,
    note: MutableState<String>,
) {
    // Shared inner margin, the same token used by the other dropdowns on the page.
    val drawerInside = PanelTokens.PrefInside
    // In custom mode a blank entry shows the 128K preset count, e.g. "" shows 131072; otherwise
    // the preset index is valid because the caller turns on custom mode whenever no preset
    // matches.
    val radioSummary = if (useCustom) {
        val v = textValue(windowValue).trim()
        "当前 ${if (v.isBlank()) "${WINDOW_PRESETS[1].second}" else v}（自定义）"
    } else {
        "当前 ${WINDOW_PRESETS[windowPresetIndex].first}（${WINDOW_PRESETS[windowPresetIndex].second}）"
    }
    // selectedIndex points at the trailing custom item whenever useCustom is true, even when the
    // text happens to equal a preset.
    OverlayDropdownPreference(
        title = "取值",
        items = WINDOW_ITEMS,
        selectedIndex = if (useCustom) WINDOW_ITEMS.lastIndex else windowPresetIndex,
        summary = radioSummary,
        insideMargin = drawerInside,
        onSelectedIndexChange = { idx ->
            setTextValue(error, "")
            if (idx == WINDOW_ITEMS.lastIndex) {
                // Only the flag is set here; the old value stays in the field for editing.
                setFlagValue(customState, true) // 选自定义 → 展开输入框
                setTextValue(note, "填任意 token 数（各家上限不同，64K~1M 常见），填完点保存")
            } else {
                setFlagValue(customState, false)
                // Writes the exact preset string, so on the next composition indexOfFirst finds it
                // and the dropdown shows that preset.
                setTextValue(windowValue, WINDOW_PRESETS[idx].second)
                setTextValue(note, "已选「${WINDOW_PRESETS[idx].first}」（${WINDOW_PRESETS[idx].second} tokens），点保存才落盘")
            }
        },
    )
    if (useCustom) {
        // Every keystroke goes straight into the window value; no numeric check is made before
        // saving.
        PanelEllipsisField(
            value = textValue(windowValue),
            onValueChange = { setTextValue(windowValue, it) },
            hint = "131072",
        )
        // Clearing the flag leaves the field shown if the typed value still matches no preset,
        // because windowCustom also checks the preset index.
        PanelChip(
            text = "确定",
            onClick = { setFlagValue(customState, false) },
        )
    }
    // Non-numeric or blank input gives null and falls back to 131072, so the text shows 98304
    // (131072 × 75 / 100); "262144" would show 196608.
    val n = textValue(windowValue).trim().toLongOrNull()
    // The 75% figure and the count of 12 recent messages appear only in this help text; this
    // screen computes no trimming itself.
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
    // Falls back first to the main model and then to "deepseek-chat", e.g. slot "" with main ""
    // shows deepseek-chat as the model actually used.
    val actual = value.trim().ifBlank { main.trim().ifBlank { "deepseek-chat" } }
    SectionCard(metrics, title) {
        // The positional hint tells the user a blank slot inherits the main model.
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
            // busy marks this card's own read, while anyBusy disables the button during a read for
            // any slot.
            PanelPrimaryButton(
                text = if (busy) "读取中…" else "读取模型",
                modifier = Modifier.fillMaxWidth(),
                enabled = !anyBusy, onClick = onRead,
            )
        }
    }
}

/**
 * Wraps the picker in a Material 3 bottom sheet; dismissing by drag or outside tap calls
 * onDismiss, which clears pickKind.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModelPickSheet(
    title: String, models: List<String>, selected: String,
    onPick: (String) -> Unit, onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height, so the list is not half
    // hidden.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MiuixTheme.colorScheme.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) { ModelPickSheetContent(title, models, selected, onPick) }
}

/**
 * Returns the EFFORT_DISPLAYS index of a case-insensitive match, e.g. "XHIGH" gives 5, or -1 for
 * an empty or unknown value.
 */
private fun effortPresetIndex(wire: String): Int {
  if (wire.isEmpty()) return -1
  EFFORT_DISPLAYS.forEachIndexed { i, d -> if (d.equals(wire, ignoreCase = true)) return i }
  return -1
}

/**
 * Title above a lazy list of model names; the current choice is marked in each row.
 */
@Composable
private fun ModelPickSheetContent(
  title: String,
  items: List<String>,
  current: String,
  onPick: (String) -> Unit,
) {
  Text(
    text = title,
    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
    color = PanelColors.onBackground,
    fontSize = 17.sp,
    fontWeight = FontWeight.Medium,
  )
  // The list is capped at 420dp and scrolls lazily, so a long catalog does not push the sheet past
  // the screen.
  LazyColumn(
    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
    contentPadding = PaddingValues(bottom = 12.dp),
  ) {
    // Rows are keyed by model name, and each row looks up its own index again to read its name.
    items(items, key = { it }) { m ->
      modelPickSheetItem(items = items, index = items.indexOf(m), current = current, onPick = onPick)
    }
  }
}

/**
 * Back icon above a large page title; the status bar inset keeps both clear of the system bar.
 */
@Composable
private fun ModelConfigHeader(onBack: () -> Unit) {
  Column(
    modifier =
      Modifier.fillMaxWidth()
        .windowInsetsPadding(WindowInsets.statusBars)
        .padding(start = 4.dp, end = 16.dp, bottom = 6.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Calls onBack directly, which is the same action BackHandler runs on the system back gesture.
    IconButton(onClick = onBack) {
      Icon(
        imageVector = MiuixIcons.Back,
        contentDescription = "返回",
        modifier = Modifier.size(22.dp),
        tint = PanelColors.onBackground,
      )
    }
    Text(
      text = "模型配置",
      modifier = Modifier.padding(start = 12.dp, top = 2.dp),
      color = PanelColors.onBackground,
      fontSize = 28.sp,
      fontWeight = FontWeight.W600,
    )
  }
}

/**
 * An unknown or blank provider id maps to the first label, matching the dropdown's
 * coerceAtLeast(0).
 */
private fun providerLabel(p: String): String {
  val i = PROVIDERS.indexOf(p)
  return PROVIDER_LABELS[if (i >= 0) i else 0]
}

/**
 * Keeps a known mode; otherwise defaults to "bearer" for deepseek and "none" for all other
 * providers, so an empty parsed mode still resolves to a real choice.
 */
private fun authModeCoerced(mode: String, provider: String): String {
  if (mode == "none" || mode == "bearer" || mode == "header") return mode
  return if (provider == "deepseek") "bearer" else "none"
}

/**
 * The "header:" prefix check is case-sensitive, while "none" and "bearer" match in any case;
 * anything else gives "".
 */
private fun authModeOf(s: String): String =
  if (s.startsWith("header:")) "header"
  else if (s.equals("none", ignoreCase = true)) "none"
  else if (s.equals("bearer", ignoreCase = true)) "bearer"
  else ""

/**
 * Splits at the first "=", so "header:X-Key=a=b" gives name "X-Key"; a header string without "="
 * gives "".
 */
private fun authNameOf(s: String): String {
  if (!s.startsWith("header:") || !s.contains("=")) return ""
  return s.removePrefix("header:").substringBefore("=").trim()
}

/**
 * Keeps everything after the first "=", so "header:X-Key=a=b" gives value "a=b", with whitespace
 * trimmed.
 */
private fun authValueOf(s: String): String {
  if (!s.startsWith("header:") || !s.contains("=")) return ""
  return s.removePrefix("header:").substringAfter("=").trim()
}

/**
 * Reverse of the three parsers: header mode packs to "header:name=value" with both parts trimmed,
 * and the other modes are stored as the bare mode id after coercion.
 */
private fun authWire(mode: String, name: String, value: String, provider: String): String {
  val m = authModeCoerced(mode, provider)
  if (m == "header") return "header:${name.trim()}=${value.trim()}"
  return m
}

/**
 * Effort values are sent lowercase, e.g. "Medium" becomes "medium".
 */
private fun effortWire(display: String): String = display.lowercase()

// Small state readers and writers for the config screen.
private fun textValue(state: MutableState<String>): String = state.value
private fun setTextValue(state: MutableState<String>, value: String) { state.value = value }
private fun flagValue(state: MutableState<Boolean>): Boolean = state.value
private fun setFlagValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun modelsValue(state: MutableState<List<String>>): List<String> = state.value
private fun setModelsValue(state: MutableState<List<String>>, value: List<String>) { state.value = value }

/** Fetches the model list off the main thread and opens the picker for [target] on success. */
private fun readInto(
    scope: kotlinx.coroutines.CoroutineScope,
    apiUrl: MutableState<String>,
    apiKey: MutableState<String>,
    error: MutableState<String>,
    notice: MutableState<String>,
    busy: MutableState<String>,
    models: MutableState<List<String>>,
    sheetFor: MutableState<String>,
    target: String,
) {
    // A missing address or key reports an error and returns before busy is set, so no button is
    // left disabled.
    if (textValue(apiUrl).isBlank() || textValue(apiKey).isBlank()) {
        setTextValue(error, "先填「接口地址」和「API Key」，再读取模型")
        setTextValue(notice, "")
        return
    }
    // busy holds the target name, which both labels that slot's button and disables every read
    // button until the fetch returns.
    setTextValue(busy, target)
    setTextValue(error, "")
    setTextValue(notice, "")
    scope.launch {
        // fetchCatalog reads the current address and key when it runs on the IO dispatcher.
        val out = withContext(Dispatchers.IO) { fetchCatalog(apiUrl, apiKey) }
        // busy is cleared before the outcome is applied, so buttons re-enable on success and
        // failure alike.
        setTextValue(busy, "")
        if (out.ok) {
            setModelsValue(models, out.models)
            // Setting the target into sheetFor is what opens the picker for that slot.
            setTextValue(sheetFor, target)
        } else {
            setModelsValue(models, emptyList())
            // On failure the list is emptied and the sheet kept closed, so a stale catalog cannot
            // be picked from.
            setTextValue(sheetFor, "")
            setTextValue(error, "读取模型失败：${out.error}")
        }
    }
}

/** Persists the settings and shows a summary of what was saved. */
private fun save(
    context: Context,
    apiUrl: MutableState<String>,
    apiKey: MutableState<String>,
    model: MutableState<String>,
    visionModel: MutableState<String>,
    judgeModel: MutableState<String>,
    summaryModel: MutableState<String>,
    searchModel: MutableState<String>,
    windowSize: MutableState<String>,
    online: MutableState<Boolean>,
    humanize: MutableState<Boolean>,
    selfJudge: MutableState<Boolean>,
    thinkingStrength: MutableState<String>,
    provider: MutableState<String>,
    searchEndpoint: MutableState<String>,
    authMode: MutableState<String>,
    authName: MutableState<String>,
    authValue: MutableState<String>,
    searchFields: MutableState<String>,
    error: MutableState<String>,
    notice: MutableState<String>,
) {
    // Raw field values are stored as typed, untrimmed; only the auth fields are combined into one
    // string by authWire.
    ModelPrefs.save(
        context,
        textValue(apiUrl),
        textValue(apiKey),
        textValue(model),
        textValue(visionModel),
        textValue(judgeModel),
        textValue(summaryModel),
        textValue(searchModel),
        textValue(windowSize),
        flagValue(online),
        flagValue(humanize),
        flagValue(selfJudge),
        textValue(thinkingStrength),
        textValue(provider),
        textValue(searchEndpoint),
        authWire(textValue(authMode), textValue(authName), textValue(authValue), textValue(provider)),
        textValue(searchFields),
    )
    // Clears any earlier error, then builds a summary where each blank slot is reported as falling
    // back to the main model.
    setTextValue(error, "")
    val v = if (textValue(visionModel).isBlank()) "识图留空→主模型" else "识图 ${textValue(visionModel).trim()}"
    val j = if (textValue(judgeModel).isBlank()) "判定留空→主模型" else "判定 ${textValue(judgeModel).trim()}"
    val s = if (textValue(summaryModel).isBlank()) "摘要留空→主模型" else "摘要 ${textValue(summaryModel).trim()}"
    val w = if (textValue(searchModel).isBlank()) "搜索留空→主模型" else "搜索 ${textValue(searchModel).trim()}"
    // A blank effort is reported as omitting the field from the request; otherwise the trimmed
    // value is shown.
    val tk = if (textValue(thinkingStrength).isBlank()) "思考强度留空 → 请求体不带该字段" else "思考强度 ${textValue(thinkingStrength).trim()}"
    // The main model and window shown here use the same defaults as elsewhere, "deepseek-chat" and
    // "131072", so the summary matches what will be used.
    setTextValue(
        notice,
        "已保存（主模型 ${textValue(model).trim().ifBlank { "deepseek-chat" }}，$v，$j，$s，$w，窗口 ${textValue(windowSize).trim().ifBlank { "131072" }}，${if (flagValue(online)) "联网开" else "联网关"}${if (flagValue(humanize)) "，人设化回答开" else "，人设化回答关"}${if (flagValue(selfJudge)) "，自判联网开" else "，自判联网关"}，搜索服务 ${providerLabel(textValue(provider))}，$tk）",
    )
}

/**
 * 模型页：接口 · 主模型 · 识图/判定/摘要/搜索槽位 · 思考强度 · 上下文窗口 · 联网搜索，最后是保存。
 */

@Composable
private fun ColumnScope.modelConfigPageColumn(
    metrics: Metrics,
    scope: CoroutineScope,
    notice: MutableState<String>,
    error: MutableState<String>,
    apiUrl: MutableState<String>,
    apiKey: MutableState<String>,
    mainModel: MutableState<String>,
    activeSlot: MutableState<String>,
    modelOptions: MutableState<List<String>>,
    pickKind: MutableState<String>,
    visionModel: MutableState<String>,
    judgeModel: MutableState<String>,
    summaryModel: MutableState<String>,
    searchModel: MutableState<String>,
    storedEffort: String,
    effortIndex: Int,
    isCustom: Boolean,
    verifyLine: MutableState<String>,
    verifyDetail: MutableState<String>,
    detailExpanded: MutableState<Boolean>,
    effortCustom: MutableState<Boolean>,
    reasoningEffort: MutableState<String>,
    context: Context,
    verifying: MutableState<Boolean>,
    verifyFailed: MutableState<Boolean>,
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
        // Notice and error are separate states, so an informational message and an error can be
        // visible together.
        PanelAnimatedNotice(visible = notice.value.isNotBlank()) {
            PanelNotice(text = notice.value)
        }
        PanelAnimatedNotice(visible = error.value.isNotBlank()) {
            // The extra bottom padding separates the error from the first section card.
            Column(modifier = Modifier.padding(bottom = 8.dp)) {
                PanelNotice(text = error.value, fullWidth = true)
            }
        }
        // Address and key feed every read, verify and save; the key field is masked.
        SectionCard(metrics = metrics, title = "接口", spacing = 10.dp) {
            PanelEllipsisField(
                value = apiUrl.value,
                onValueChange = { apiUrl.value = it },
                hint = "https://api.deepseek.com",
                contentDescription = "接口地址",
            )
            PanelEllipsisField(
                value = apiKey.value,
                onValueChange = { apiKey.value = it },
                hint = "sk-…",
                password = true,
                contentDescription = "API Key",
            )
        }
        // Multi-line input allows long model ids to wrap instead of scrolling sideways.
        SectionCard(metrics = metrics, title = "主模型") {
            PanelEllipsisField(
                value = mainModel.value,
                onValueChange = { mainModel.value = it },
                hint = "deepseek-chat",
                singleLine = false,
            )
            PanelPillRow(modifier = Modifier.padding(top = 10.dp)) {
                // The page's activeSlot is the busy marker and pickKind receives the target when
                // the read succeeds.
                readModelPill(
                    scope,
                    activeSlot,
                    apiUrl,
                    apiKey,
                    error,
                    notice,
                    modelOptions,
                    pickKind,
                )
            }
        }
        // Read once per composition and used to decide, per slot card, whether it is the one
        // reading and whether any read is running.
        val activeSlotValue = activeSlot.value
        val slotIsVision = activeSlotValue == "vision"
        val slotHasValue = activeSlotValue.isNotEmpty()
        // Each slot card repeats the same pattern: its own value, the main model for the fallback
        // shown, and a read that targets its own kind.
        SlotCard(
            metrics,
            "识图模型",
            "留空则沿用主模型；收到图片时用这个模型识图。",
            visionModel.value,
            mainModel.value,
            slotIsVision,
            slotHasValue,
            { visionModel.value = it },
            { readInto(scope, apiUrl, apiKey, error, notice, activeSlot, modelOptions, pickKind, "vision") },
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
            { readInto(scope, apiUrl, apiKey, error, notice, activeSlot, modelOptions, pickKind, "judge") },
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
            { readInto(scope, apiUrl, apiKey, error, notice, activeSlot, modelOptions, pickKind, "summary") },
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
            { readInto(scope, apiUrl, apiKey, error, notice, activeSlot, modelOptions, pickKind, "search") },
        )
        // The notice state is passed as the effort hint, so effort choices and verify notes appear
        // in the page-wide notice at the top.
        SectionCard(metrics = metrics, title = "思考强度", spacing = 10.dp) {
            effortSection(
                storedEffort,
                effortIndex,
                isCustom,
                verifyLine,
                verifyDetail,
                detailExpanded,
                error,
                effortCustom,
                notice,
                reasoningEffort,
                scope,
                context,
                verifying,
                activeSlot,
                apiUrl,
                apiKey,
                mainModel,
                verifyFailed,
            )
        }

        // 上下文窗口：不在预设档位里的值，或手动切到自定义时，走自定义编辑框。
        val windowIndex = WINDOW_PRESETS.indexOfFirst { it.second == windowTokens.value.trim() }
        // windowIndex is -1 when the stored text matches no preset, which forces custom mode, so
        // windowSectionContent only indexes WINDOW_PRESETS when windowIndex is valid.
        val windowCustom = windowCustomMode.value || windowIndex < 0
        SectionCard(metrics = metrics, title = "上下文窗口") {
            windowSectionContent(
                windowCustom,
                windowIndex,
                windowTokens,
                error,
                windowCustomMode,
                notice,
            )
        }

        // All search settings below stay editable even while the master switch is off; only the
        // saved values matter.
        SectionCard(metrics = metrics, title = "联网搜索") {
            SwitchPreference(
                checked = searchEnabled.value,
                onCheckedChange = { searchEnabled.value = it },
                title = "联网搜索",
                summary = if (searchEnabled.value) "已开启 · #搜 / #读 与自动搜索都可用" else "已关闭 · 不发送任何联网请求",
            )
            // An unknown stored provider shows the first entry, and picking a row always stores
            // the id from PROVIDERS at that index.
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
                    error.value = ""
                    notice.value = "搜索服务已选「${PROVIDER_LABELS[index]}」，点保存才落盘"
                },
            )
            // Address and auth apply only to the self-hosted and custom providers; for deepseek
            // the summary says the main model key is used.
            if (searchProvider.value == "searxng" || searchProvider.value == "custom") {
                PanelEllipsisField(
                    value = searchUrl.value,
                    onValueChange = { searchUrl.value = it },
                    hint = if (searchProvider.value == "searxng") "https://searx.example.com" else "https://api.example.com/search?q={query}",
                    singleLine = true,
                    contentDescription = "搜索地址",
                )
                // Coerced on every composition, so a blank or unknown stored mode shows as "none"
                // here without changing the stored state until a row is picked.
                val authMode = authModeCoerced(searchAuthMode.value, searchProvider.value)
                OverlayDropdownPreference(
                    items = AUTH_LABELS,
                    selectedIndex = AUTH_MODES.indexOf(authMode).coerceAtLeast(0),
                    title = "鉴权",
                    summary = AUTH_LABELS[AUTH_MODES.indexOf(authMode)],
                    insideMargin = PanelTokens.PrefInside,
                    onSelectedIndexChange = { index ->
                        searchAuthMode.value = AUTH_MODES[index]
                        notice.value = "鉴权已选「${AUTH_LABELS[index]}」，点保存才落盘"
                    },
                )
                // Name and value fields appear only in header mode; authWire packs them into one
                // string when saving.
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
            // The result field path is needed only by the custom JSON provider.
            if (searchProvider.value == "custom") {
                PanelEllipsisField(
                    value = searchResultPath.value,
                    onValueChange = { searchResultPath.value = it },
                    hint = "results[].title,url,summary",
                    singleLine = true,
                    contentDescription = "结果字段路径",
                )
            }
            // The automatic-search flag is saved as search_auto_decide through save's selfJudge
            // parameter.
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
            Text(
                text = "不用打前缀：聊天里它不确定就会自己搜（「最近/今天/新闻/多少钱/价格/什么时候/谁是/查一下」这类词也会兜底搜一次），最多连查 5 轮。#搜 / #读 只有主人能用，别人发 # 就是普通聊天。回复都是一段话，最多附一条链接。中转站/第三方模型通常没有 /v1/tools，请改用「SearXNG 自建」或「自定义 JSON 接口」（#读 抓正文只有 DeepSeek 官方支持）。关掉「人设化回答」= 回到原始列表贴法。DeepSeek 官方计费：每 1000 次成功请求 5 元。",
                modifier = Modifier.padding(top = 6.dp),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = 13.sp,
            )
        }

        // Save writes every field at once from the current in-memory state.
        SectionCard(metrics = metrics) {
            PanelPrimaryButton(
                text = "保存",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    save(
                        context, apiUrl, apiKey, mainModel,
                        visionModel, judgeModel, summaryModel, searchModel,
                        windowTokens, searchEnabled, searchPersona, autoSearch, reasoningEffort,
                        searchProvider, searchUrl, searchAuthMode, searchHeaderName, searchHeaderValue,
                        searchResultPath, error, notice,
                    )
                },
            )
            // This text is static and is not built from the list of fields that save writes.
            Text(
                text = "保存会同时写入接口地址、API Key、主模型、识图/判定/摘要三个槽位、上下文窗口、联网开关与思考强度；没点保存前改的值不落盘。",
                modifier = Modifier.padding(top = 8.dp),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = 13.sp,
            )
        }
}

/** 用当前填写的地址与密钥拉取模型目录。 */
private suspend fun fetchCatalog(
    api: MutableState<String>,
    key: MutableState<String>,
): ModelCatalog.Out =
    ModelCatalog.fetch(
        api = api.value,
        key = key.value,
    )

/** 用当前填写的配置校验思考档位，返回 BotHost 的原始结果串。 */
private fun runVerifyRaw(
    ctx: Context,
    api: MutableState<String>,
    key: MutableState<String>,
    mainModel: MutableState<String>,
    effort: MutableState<String>,
): String {
    // A blank main model falls back to "deepseek-chat", the same default the slot cards and the
    // save summary show.
    val model = mainModel.value.trim().ifBlank { "deepseek-chat" }
    // All fields are trimmed before the call; it blocks, so runVerify runs it inside
    // withContext(Dispatchers.IO).
    return BotHost.verifyReasoning(
        context = ctx,
        api = api.value.trim(),
        key = key.value.trim(),
        model = model,
        effort = effort.value.trim(),
    )
}

/**
 * One picker row: the name as title, a marker when it equals the slot's current value, and a tap
 * that passes the name to onPick.
 */
@Composable
private fun LazyItemScope.modelPickSheetItem(
    index: Int,
    items: List<String>,
    current: String,
    onPick: (String) -> Unit,
) {
    val n = items[index]
    BasicComponent(
        title = n,
        summary = if (n == current) "当前已填" else null,
        onClick = remember(onPick, n) { { onPick(n) } },
    )
}
