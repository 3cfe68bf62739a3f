package com.dalralor.andbna.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.local.MemoryRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Helpers for the local texts screen: state readers and writers, the selection helpers,
// and the two delete routines that run in a coroutine.

private val MutableState<List<LocalBot>>.bots: List<LocalBot> get() = value
private val MutableState<Map<String, List<JSONObject>>>.groups: Map<String, List<JSONObject>> get() = value
private val MutableState<String>.msg: String get() = value
private val MutableIntState.tick: Int get() = intValue
private val MutableState<String>.input: String get() = value
private val MutableState<Set<SelectedKey>>.selected: Set<SelectedKey> get() = value
private var MutableState<Boolean>.confirming: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showDialog: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.undoable: Boolean
    get() = value
    set(v) { value = v }
private val MutableState<List<String>>.undoAppids: List<String>
    get() = value
private val MutableIntState.undoSeq: Int
    get() = intValue

private fun MutableState<Set<SelectedKey>>.exitSelect() {
    value = emptySet()
}
private fun MutableState<Set<SelectedKey>>.enterSelect(appid: String, keyName: String) {
    // Adds to the current selection rather than replacing it.
    value = selected + SelectedKey(appid, keyName)
}
private fun MutableState<Set<SelectedKey>>.toggleSelect(appid: String, keyName: String) {
    val k = SelectedKey(appid, keyName)
    value = if (selected.contains(k)) selected - k else selected + k
}
private fun MutableState<Set<SelectedKey>>.selectAll(groups: MutableState<Map<String, List<JSONObject>>>) {
    // Duplicate appid and key pairs collapse into one entry.
    value = groups.groups.entries.flatMap { (appid, items) ->
        items.map { it -> SelectedKey(appid, it.optString("key")) }
    }.toSet()
}

// Labels a per-bot result with the bot's title, falling back to its appid.
private fun MutableState<List<LocalBot>>.formatLine(p: Pair<String, MemoryRepo.Result>): CharSequence {
    val (appid, r) = p
    val name = bots.firstOrNull { it.appid == appid }?.title ?: appid
    return "$name：${r.text}"
}

private fun deleteKeys(
    scope: CoroutineScope, context: Context,
    msg: MutableState<String>, undoable: MutableState<Boolean>,
    undoAppids: MutableState<List<String>>, undoSeq: MutableIntState,
    selected: MutableState<Set<SelectedKey>>, tick: MutableIntState,
    appid: String, keys: List<String>
) {
    // A blank appid or no keys launches nothing and leaves all state unchanged.
    if (appid.isBlank() || keys.isEmpty()) return
    scope.launch {
        // State writes below run only after removeKeys returns on the IO dispatcher.
        val r = withContext(Dispatchers.IO) { removeKeys(context, appid, keys) }
        msg.value = r.text; undoable.undoable = r.undo
        undoAppids.value = if (r.undo) listOf(appid) else emptyList(); undoSeq.intValue = undoSeq.undoSeq + 1
        selected.exitSelect(); tick.intValue = tick.tick + 1
    }
}

private fun deleteSelected(
    scope: CoroutineScope, selected: MutableState<Set<SelectedKey>>,
    context: Context, bots: MutableState<List<LocalBot>>,
    msg: MutableState<String>, undoable: MutableState<Boolean>,
    undoAppids: MutableState<List<String>>, undoSeq: MutableIntState,
    tick: MutableIntState
) {
    if (selected.selected.isEmpty()) return
    val byBot = mutableMapOf<String, MutableList<String>>()
    // Groups keys per bot: {(a,k1),(a,k2),(b,k3)} gives {a:[k1,k2], b:[k3]} with n = 3. Built
    // before launching, so selection changes during the IO call do not alter what is removed.
    selected.selected.forEach { byBot.getOrPut(it.appid) { mutableListOf() }.add(it.key) }
    val n = selected.selected.size
    scope.launch {
        val outcomes = withContext(Dispatchers.IO) { removeGroups(byBot, context) }
        // With a single bot the message carries no bot label; otherwise each line is labelled via
        // formatLine.
        msg.value = if (outcomes.size == 1) outcomes.first().second.text
        else outcomes.joinToString("；") { bots.formatLine(it) }
        // Undo is offered only when every bot's removal can be undone; then all those appids are
        // listed.
        undoable.undoable = outcomes.all { it.second.undo }
        undoAppids.value = if (undoable.undoable) outcomes.map { it.first } else emptyList()
        // Bumped on every delete, whether or not undo is offered.
        undoSeq.intValue = undoSeq.undoSeq + 1
        Log.i("LocalTexts", "多选删除：$n 段 / ${byBot.size} 个 bot")
        selected.exitSelect(); tick.intValue = tick.tick + 1
    }
}
