package com.dalralor.andbna.ui

import androidx.compose.runtime.MutableState

/** 只重新拉取一次快照，其它不动。 */
suspend fun reloadSnapshot(snapshotRaw: MutableState<String>) {
    // Only the snapshot state is touched; the bot message is left unchanged.
    pullSnapshot(snapshotRaw)
}
