package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.ui.component.PanelCheckCircle
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelTertiaryButton
import com.dalralor.andbna.ui.component.material.SegmentedRowItem
import org.json.JSONObject

@Composable
private fun localBotRowItem(
    item: JSONObject,
    name: String,
    section: String,
    selectable: Boolean,
    selected: Set<SelectedKey>,
    onSelect: (String) -> Unit,
    onAction: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // The name is cut to 18 characters. A missing count shows 0, and a missing type or last shows
    // as empty text.
    SegmentedRowItem(
        title = "${item.optString("type")} · ${name.take(18)}",
        summary = "${item.optInt("count")} 条 · ${item.optString("last")}",
        icon = Icons.Filled.Forum,
        selected = false,
        onLongClick = if (selectable) ({ onAction(name) }) else null,
        selectedContent = { localBotCheckCircle(selectable, selected, name, section) },
        onClick = { selectIfNotChecked(selectable, onSelect, name) },
    ) {
        // The delete button is only offered outside selection mode
        if (!selectable) PanelTertiaryButton("删", onClick = { invokeDelete(onDelete, name) })
    }
}

@Composable
private fun localBotCheckCircle(
    selectable: Boolean,
    selected: Set<SelectedKey>,
    name: String,
    section: String,
) {
    if (selectable) {
        // Keys pair the section with the name, so equal names in different sections are checked
        // independently.
        PanelCheckCircle(
            checked = SelectedKey(section, name) in selected,
            modifier = Modifier.padding(end = 12.dp),
        )
    }
}

/**
 * A tap acts only outside selection mode. While selecting, a tap does nothing here, and long press
 * goes to onAction instead.
 */
private fun selectIfNotChecked(selectable: Boolean, onSelect: (String) -> Unit, name: String) {
    if (!selectable) {
        onSelect(name)
    }
}

private fun invokeDelete(onDelete: (String) -> Unit, name: String) {
    onDelete(name)
}

@Composable
private fun MemoryNotice(text: String, undoVisible: Boolean, onUndo: () -> Unit) {
    // Without undo, the notice is shown on its own at full width.
    if (!undoVisible) {
        PanelNotice(text)
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the notice take the leftover width, which keeps the undo button at the
        // row's end.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            PanelNotice(text)
        }
        PanelTertiaryButton("撤销", onClick = onUndo)
    }
}
