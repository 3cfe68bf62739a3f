package com.dalralor.andbna.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.ui.component.PanelSelectBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 多选模式下的选择栏：全选、退出选择、删除确认。 */
@Composable
private fun LocalTextsSelectBar(
    selected: MutableState<Set<SelectedKey>>,
    sessions: MutableState<Map<String, List<JSONObject>>>,
    confirmOpen: MutableState<Boolean>,
) {
    val n = selectedKeys(selected).size
    PanelSelectBar(
        count = n,
        onSelectAll = { selectAll(sessions, selected) },
        onCancel = { exitSelect(selected) },
        // 0 选中时不弹出删除确认
        onDelete = { if (selectedKeys(selected).isNotEmpty()) setConfirmOpen(confirmOpen, true) },
    )
}

private fun refreshMemory(
    scope: CoroutineScope,
    context: android.content.Context,
    refreshingM: MutableState<Boolean>,
    bots: MutableState<List<LocalBot>>,
    sessions: MutableState<Map<String, List<JSONObject>>>,
    undoable: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    scope.launch {
        setRefreshing(refreshingM, true)
        try {
            val m = readLocalSessions(context, bots(bots))
            setSessions(sessions, m)
            // Counts entries across all sessions, e.g. lists of 3 and 2 give 5.
            val total = m.values.sumOf { it.size }
            android.util.Log.i("LocalTexts", "记忆刷新：$total 段")
            // While an undo is pending, its message is kept and the count only reaches the log.
            if (!isUndoable(undoable)) setMsg(msg, "记忆刷新：$total 段")
        } catch (t: Throwable) {
            // Clears the undo state so the failure message replaces any pending undo prompt.
            setUndoable(undoable, false)
            setMsg(msg, "刷新失败：${t.message ?: "未知错误"}")
            android.util.Log.e("LocalTexts", "记忆刷新失败：${t.message}", t)
        } finally {
            // Runs on success and failure alike, so the refreshing flag never stays set.
            setRefreshing(refreshingM, false)
        }
    }
}
