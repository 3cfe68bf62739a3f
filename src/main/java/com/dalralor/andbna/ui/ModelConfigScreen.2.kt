package com.dalralor.andbna.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import top.yukonga.miuix.kmp.basic.Scaffold

private lateinit var EFFORT_ITEMS: List<String>

@Composable
fun ModelConfigScreen(metrics: Metrics, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val llmApi = remember { mutableStateOf(ModelPrefs.read(context, "llm_api")) }
    val llmKey = remember { mutableStateOf(ModelPrefs.read(context, "llm_key")) }
    val llmModel = remember { mutableStateOf(ModelPrefs.read(context, "llm_model")) }
    val visionModel = remember { mutableStateOf(ModelPrefs.read(context, "llm_vision_model")) }
    val judgeModel = remember { mutableStateOf(ModelPrefs.read(context, "llm_judge_model")) }
    val summaryModel = remember { mutableStateOf(ModelPrefs.read(context, "llm_summary_model")) }
    val searchModel = remember { mutableStateOf(ModelPrefs.read(context, "llm_search_model")) }
    val contextWindow = remember {
        // The window is kept as a string. A blank stored value shows 131072 instead of an empty
        // field.
        mutableStateOf(ModelPrefs.read(context, "llm_context_window").ifBlank { "131072" })
    }
    // 联网搜索总开关：只有存成 "0" 才算关。
    val webSearchEnabled = remember {
        // Trimmed before comparing, so " 0" also counts as off. A missing or empty key reads as
        // on.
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
    val searchExpanded = remember { mutableStateOf(false) }
    val searchProviderId = remember {
        // A blank stored id falls back to "deepseek".
        mutableStateOf(ModelPrefs.read(context, "search_provider").ifBlank { "deepseek" })
    }
    val searchBase = remember { mutableStateOf(ModelPrefs.read(context, "search_base")) }
    val searchFields = remember { mutableStateOf(ModelPrefs.read(context, "search_fields")) }
    // 附加鉴权拆成「方案/字段名/值」三个独立字段。
    val searchAuth = remember { ModelPrefs.read(context, "search_auth") }
    val authMode = remember { mutableStateOf(authModeOf(searchAuth)) }
    val authName = remember { mutableStateOf(authNameOf(searchAuth)) }
    val authValue = remember { mutableStateOf(authValueOf(searchAuth)) }
    // 思考力度：预设等级读取时统一规整成小写。
    val reasoningEffort = remember {
        val raw = ModelPrefs.read(context, "llm_reasoning_effort").trim()
        // Only values that match a preset are lowercased. Custom text keeps its original case.
        mutableStateOf(if (effortPresetIndex(raw) >= 0) raw.lowercase() else raw)
    }
    val effortCustom = remember { mutableStateOf(false) }
    // This is recomputed on every recomposition from the current state, so the index follows
    // edits.
    val storedEffort = reasoningEffort.value.trim()
    val presetIndex = effortPresetIndex(storedEffort)
    // The effort counts as custom when the user chose it or when a non-empty stored value matches
    // no preset.
    val isCustom = effortCustom.value || (storedEffort.isNotEmpty() && presetIndex < 0)
    // Index 0 means empty or default, and the last item means custom. A preset at index i maps to
    // i + 1, so preset 2 becomes item 3.
    val effortIndex = if (isCustom) EFFORT_ITEMS.lastIndex
        else if (storedEffort.isEmpty()) 0
        else presetIndex + 1
    val effortSheetOpen = remember { mutableStateOf(false) }
    val providerName = remember { mutableStateOf("") }
    val providerPreset = remember { mutableStateOf("") }
    val showSearchSetup = remember { mutableStateOf(false) }
    val showSearchProviderSheet = remember { mutableStateOf(false) }
    val providerDraft = remember { mutableStateOf("") }
    // 正在选择的模型种类：空 = 选择器没开。
    val pickKind = remember { mutableStateOf("") }
    val modelOptions = remember { mutableStateOf(emptyList<String>()) }
    val pickedModel = remember { mutableStateOf("") }
    val pickedProviderName = remember { mutableStateOf("") }
    // Keyed on onBack so the back handler never calls a stale callback.
    val leave = remember(onBack) { { onBack() } }
    BackHandler(onBack = leave)
    val s = PanelColors.surface
    val titleBar = @Composable {
        ModelConfigTopBar(onBack = onBack)
    }
    val pageBody = @Composable { padding: PaddingValues ->
        ModelConfigBody(
            metrics = metrics,
            scope = scope,
            pickedProviderName = pickedProviderName,
            pickedModel = pickedModel,
            llmApi = llmApi,
            llmKey = llmKey,
            llmModel = llmModel,
            providerDraft = providerDraft,
            modelOptions = modelOptions,
            pickKind = pickKind,
            visionModel = visionModel,
            judgeModel = judgeModel,
            summaryModel = summaryModel,
            searchModel = searchModel,
            storedEffort = storedEffort,
            effortIndex = effortIndex,
            isCustom = isCustom,
            providerName = providerName,
            providerPreset = providerPreset,
            showSearchProviderSheet = showSearchProviderSheet,
            effortCustom = effortCustom,
            reasoningEffort = reasoningEffort,
            context = context,
            effortSheetOpen = effortSheetOpen,
            showSearchSetup = showSearchSetup,
            contextWindow = contextWindow,
            searchExpanded = searchExpanded,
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
    Scaffold(topBar = titleBar, containerColor = s, content = pageBody)
    // The picker is drawn after the Scaffold so it appears above the page. Clearing pickKind
    // closes it.
    if (pickKind.value.isNotBlank()) {
        // Any kind not listed here, including an unknown one, targets the main model.
        val pickTitle = when (pickKind.value) {
            "vision" -> "选择识图模型"
            "judge" -> "选择判定模型"
            "summary" -> "选择摘要模型"
            "search" -> "选择搜索模型"
            else -> "选择主模型"
        }
        ModelPickSheet(
            title = pickTitle,
            items = modelOptions.value,
            selected = when (pickKind.value) {
                "vision" -> visionModel.value
                "judge" -> judgeModel.value
                "summary" -> summaryModel.value
                "search" -> searchModel.value
                else -> llmModel.value
            },
            onPick = remember {
                { item: String ->
                    pickModel(
                        pickKind = pickKind,
                        llmModel = llmModel,
                        visionModel = visionModel,
                        judgeModel = judgeModel,
                        summaryModel = summaryModel,
                        searchModel = searchModel,
                        pickedProviderName = pickedProviderName,
                        pickedModel = pickedModel,
                        item = item
                    )
                }
            },
            onDismiss = remember { { pickKind.value = "" } }
        )
    }
}
