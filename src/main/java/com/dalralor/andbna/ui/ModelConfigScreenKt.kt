package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // Both fields are needed to fetch. The notice is cleared so an old success message never sits
    // beside this error.
    if (textValue(apiUrl).isBlank() || textValue(apiKey).isBlank()) {
        setTextValue(error, "先填「接口地址」和「API Key」，再读取模型")
        setTextValue(notice, "")
        return
    }
    // busy holds the target rather than a flag, so only the matching picker shows progress. It is
    // reset to "" whatever the outcome.
    setTextValue(busy, target)
    setTextValue(error, "")
    setTextValue(notice, "")
    scope.launch {
        // The fetch runs on the IO dispatcher. The state writes after it resume on the scope's own
        // dispatcher, so they do not touch Compose state from a background thread.
        val out = withContext(Dispatchers.IO) { readModelsOut(apiUrl, apiKey) }
        setTextValue(busy, "")
        if (out.ok) {
            setModelsValue(models, out.models)
            setTextValue(sheetFor, target)
        } else {
            // On failure, clear the list and the target so no picker opens with models from an
            // earlier read.
            setModelsValue(models, emptyList())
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
    serperKey: MutableState<String>,
    error: MutableState<String>,
    notice: MutableState<String>,
) {
    // The auth mode, name and value are folded with the provider into one value by authWire before
    // saving.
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
        textValue(serperKey),
    )
    setTextValue(error, "")
    // A blank model field is reported as falling back to the main model. Set values are shown
    // trimmed.
    val v = if (textValue(visionModel).isBlank()) "识图留空→主模型" else "识图 ${textValue(visionModel).trim()}"
    val j = if (textValue(judgeModel).isBlank()) "判定留空→主模型" else "判定 ${textValue(judgeModel).trim()}"
    val s = if (textValue(summaryModel).isBlank()) "摘要留空→主模型" else "摘要 ${textValue(summaryModel).trim()}"
    val w = if (textValue(searchModel).isBlank()) "搜索留空→主模型" else "搜索 ${textValue(searchModel).trim()}"
    val tk = if (textValue(thinkingStrength).isBlank()) "思考强度留空 → 请求体不带该字段" else "思考强度 ${textValue(thinkingStrength).trim()}"
    // Blank main model and window are shown here as "deepseek-chat" and "131072". This applies
    // only to the message text.
    setTextValue(
        notice,
        "已保存（主模型 ${textValue(model).trim().ifBlank { "deepseek-chat" }}，$v，$j，$s，$w，窗口 ${textValue(windowSize).trim().ifBlank { "131072" }}，${if (flagValue(online)) "联网开" else "联网关"}${if (flagValue(humanize)) "，人设化回答开" else "，人设化回答关"}${if (flagValue(selfJudge)) "，自判联网开" else "，自判联网关"}，搜索服务 ${providerLabel(textValue(provider))}，$tk）",
    )
}
