package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.ui.component.PanelGroupCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LocalTextsContentMemoryNotice(
    scope: CoroutineScope,
    context: Context,
    memoryDialogText: MutableState<String>,
    showMemoryDialog: MutableState<Boolean>,
    selected: MutableState<Set<SelectedKey>>,
    memoryLoadGen: MutableIntState,
) {
    MemoryNotice(
        memoryDialogText.value,
        showMemoryDialog.value,
        {
            // Selection is cleared before the dialog text is reloaded, so no keys picked before
            // the reload stay selected. memoryLoadGen is then incremented so anything reading it
            // sees a new generation.
            scope.launch {
                selected.value = emptySet()
                memoryDialogText.value = LocalBotTextStore.getTtsMemoryDialogText(context)
                showMemoryDialog.value = false
                memoryLoadGen.intValue++
            }
        },
    )
}

@Composable
private fun LazyItemScope.LocalBotItem(
    hasBots: Boolean,
    bot: LocalBot,
    keyOptions: List<String>,
    selectedKeys: List<String>,
    hasSelection: Boolean,
    selectedKeysPersistent: Boolean,
    scope: CoroutineScope,
    context: Context,
    onEditLetters: (String) -> Unit,
    selected: MutableState<Set<SelectedKey>>,
    selectionState: MutableState<String>,
    http: MutableState<String>,
    showMemoryDialog: MutableState<Boolean>,
    hint: MutableState<String?>,
    texts: MutableIntState,
    memoryLoadGen: MutableIntState,
) {
    // Both layouts get the same select, edit and delete callbacks.
    if (hasBots) {
        LocalBotSegmentedGroup(
            bot,
            bot.appid,
            keyOptions,
            selectedKeys,
            hasSelection,
            selectedKeysPersistent,
            selected.value,
            { txt -> toggleSelect(selected, bot.appid, txt) },
            { txt -> enterSelect(selected, bot.appid, txt) },
            { selectionState.value = if (hasSelection) "" else bot.appid },
            { txt ->
                deleteKeys(
                    scope, context, http, showMemoryDialog, hint, texts, selected, memoryLoadGen,
                    bot.appid, listOf(txt)
                )
            },
            { invokeOnBotAppid(onEditLetters, bot) }
        )
    } else {
        PanelGroupCard {
            repeat(keyOptions.size) { i ->
                val txt = keyOptions[i]
                LocalBotTextRow(
                    title = txt,
                    text = LocalBotTextStore.getTextBy(context, bot.appid, txt) ?: "未设置文本",
                    selected = SelectedKey(bot.appid, txt) in selected.value,
                    showCheckBox = selectedKeysPersistent,
                    usePanelColor = true,
                    enterSelectable = true,
                    enterSelect = { enterSelect(selected, bot.appid, txt) },
                    toggleSelect = { toggleSelect(selected, bot.appid, txt) },
                    recordEdit = { selectionState.value = if (hasSelection) "" else bot.appid },
                    delete = {
                        deleteKeys(
                            scope, context, http, showMemoryDialog, hint, texts, selected, memoryLoadGen,
                            bot.appid, listOf(txt)
                        )
                    },
                    showBotName = false,
                    editLetters = { invokeOnBotAppid(onEditLetters, bot) }
                )
                // Dividers go only between rows, so none follows the last one. An empty keyOptions
                // draws an empty card.
                if (i != keyOptions.lastIndex) {
                    PanelDivider(indent = 0.dp)
                }
            }
        }
    }
}

private fun invokeOnBotAppid(onEditLetters: (String) -> Unit, bot: LocalBot) {
    onEditLetters(bot.appid)
}
