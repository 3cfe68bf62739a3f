/*
 * Runs the probe on Dispatchers.Default, logs the raw output, then writes the parsed flag and line
 * into Compose state.
 */
package com.dalralor.andbna.ui

import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 后台跑自检·记日志·把摘要写回界面状态并清 busy。 */
suspend fun probeUpdater(probeOk: MutableState<Boolean>, probeLine: MutableState<String>, busy: MutableState<Boolean>) {
    val raw = withContext(Dispatchers.Default) { probeRaw() }
    Log.i("AndbnA", "自检：$raw")
    val summary = probeSummary(raw)
    probeOk.value = summary.first
    probeLine.value = summary.second
    // Cleared last, so busy stays true until the results are visible.
    busy.value = false
}
