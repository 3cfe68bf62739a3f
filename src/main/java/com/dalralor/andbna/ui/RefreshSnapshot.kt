package com.dalralor.andbna.ui

import androidx.compose.runtime.MutableState

/** 刷新 snapshot 结果到 UI state */
private suspend fun refreshSnapshot(state: MutableState<String>) {
    // Only forwards to pullSnapshot, which does the fetching and state writing.
    pullSnapshot(state)
}
