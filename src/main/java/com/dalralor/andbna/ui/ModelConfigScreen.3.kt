package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
    verifyPassed: MutableState<Boolean>,
    context: Context,
    mainModel: MutableState<String>,
    verifyFailed: MutableState<Boolean>
) {
    // With either field blank, no request is sent and only the hint changes.
    if (readApiUrl(apiUrl).isBlank() || readApiKey(apiKey).isBlank()) {
        setVerifyHint(verifyHint, "先填「接口地址」和「API Key」，再验证思考强度")
        return
    }
    // 没设强度时提示:这次验证只代表平台默认行为。
    setVerifyNote(verifyNote, if (readEffort(effort).isBlank()) "当前未设置思考强度，这次验证等于平台默认行为" else "")
    // Old hint, line, detail and passed flag are cleared before the request starts, so no earlier
    // result shows while busy.
    setVerifyHint(verifyHint, "")
    setVerifyBusy(verifyBusy, true)
    setVerifyLine(verifyLine, "")
    setVerifyDetail(verifyDetail, "")
    setVerifyPassed(verifyPassed, false)
    scope.launch {
        // The verify call runs on the IO dispatcher, off the main thread.
        val raw = withContext(Dispatchers.IO) {
            modelConfigRawVerify(context, apiUrl, apiKey, mainModel, effort)
        }
        // A reply that does not parse as JSON becomes null: the line then shows the fallback
        // failure text, detail is empty and the failed flag is false.
        val result = runCatching { JSONObject(raw) }.getOrNull()
        // Busy is cleared once the call returns, whether or not the reply parsed.
        setVerifyBusy(verifyBusy, false)
        setVerifyLine(verifyLine, result?.optString("line").orEmpty().ifBlank { "失败：验证没有返回结论" })
        setVerifyDetail(verifyDetail, result?.optString("detail").orEmpty())
        // Failed is true only when state is exactly "fail"; a missing state or an unparsable reply
        // leaves it false.
        setVerifyFailed(verifyFailed, result?.optString("state") == "fail")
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
    verifyNote: MutableState<String>,
    verifyHint: MutableState<String>,
    model: String
) {
    // An empty or unknown target writes no field, but the target is still cleared and the note
    // still set.
    when (readPendingPick(pendingPick)) {
        "main" -> setMainModel(mainModel, model)
        "vision" -> setVisionModel(visionModel, model)
        "judge" -> setJudgeModel(judgeModel, model)
        "summary" -> setSummaryModel(summaryModel, model)
        "search" -> setSearchModel(searchModel, model)
    }
    // The target is cleared so the next pick does not reuse it.
    setPendingPick(pendingPick, "")
    setVerifyNote(verifyNote, "已填入「$model」，点保存才落盘")
    setVerifyHint(verifyHint, "")
}

@Composable
private fun modelConfigHeaderSlot(onBack: () -> Unit) {
    ModelConfigHeader(onBack)
}

@Composable
private fun modelConfigContent(
    metrics: Metrics,
    scope: CoroutineScope,
    apiUrl: MutableState<String>,
    apiKey: MutableState<String>,
    verifyHint: MutableState<String>,
    effort: MutableState<String>,
    verifyNote: MutableState<String>,
    verifyBusy: MutableState<Boolean>,
    verifyLine: MutableState<String>,
    verifyDetail: MutableState<String>,
    verifyPassed: MutableState<Boolean>,
    mainModel: MutableState<String>,
    verifyFailed: MutableState<Boolean>,
    pendingPick: MutableState<String>,
    headerTitle: String,
    selectedIndex: Int,
    showAdvanced: Boolean,
    visionModel: MutableState<String>,
    judgeModel: MutableState<String>,
    summaryModel: MutableState<String>,
    searchModel: MutableState<String>,
    modelDraft: MutableState<String>,
    context: Context,
    pickerOpen: MutableState<Boolean>,
    pickerTarget: MutableState<String>,
    searchQuery: MutableState<String>,
    searchResults: MutableState<String>,
    searchBusy: MutableState<Boolean>,
    searchError: MutableState<String>,
    testLine: MutableState<String>,
    testDetail: MutableState<String>,
    testBusy: MutableState<Boolean>,
    saveBusy: MutableState<Boolean>,
    saveMessage: MutableState<String>,
    dirty: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // Padding is applied before scrolling, so the padded area stays fixed while the content
    // scrolls.
    Column(
        Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
    ) {
        PageColumn(metrics) {
            // The column scope is passed on as the last argument.
            modelConfigSections(
                metrics, scope, apiUrl, apiKey, verifyHint, effort, verifyNote, verifyBusy, verifyLine,
                verifyDetail, verifyPassed, mainModel, verifyFailed, pendingPick, headerTitle,
                selectedIndex, showAdvanced, visionModel, judgeModel, summaryModel, searchModel,
                modelDraft, context, pickerOpen, pickerTarget, searchQuery, searchResults,
                searchBusy, searchError, testLine, testDetail, testBusy, saveBusy, saveMessage,
                dirty, loaded, this
            )
        }
    }
}
