package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.ui.component.PanelCheckCircle
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelSecondaryButton
import com.dalralor.andbna.ui.component.PanelTertiaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.component.material.SegmentedContentItem
import com.dalralor.andbna.ui.component.material.SegmentedGroup
import com.dalralor.andbna.ui.component.material.SegmentedRowItem
import com.dalralor.andbna.ui.component.material.segmentedGroupInsets
import org.json.JSONObject

@Composable
private fun PillCheckIcon(show: Boolean, key: SelectedKey, selectedState: MutableState<Set<SelectedKey>>) {
    // When hidden, neither the circle nor its end padding takes space.
    if (show) PanelCheckCircle(key in selectedState.value, Modifier.padding(end = PanelTokens.ContentGap))
}

@Composable
private fun RowScope.PillRowContent(
    expanded: Boolean,
    chats: List<JSONObject>,
    bot: LocalBot,
    onToggleExpand: (String) -> Unit,
    appidState: MutableState<String>,
) {
    // Collapsing clears the expanded appid, expanding stores this bot's appid
    val onSecondaryClick = remember(expanded, bot) {
        { appidState.value = if (expanded) "" else bot.appid }
    }
    // Keyed on the callback and bot so the lambda is rebuilt only when either changes.
    val onTertiaryClick = remember(onToggleExpand, bot) {
        { onToggleExpand(bot.appid) }
    }
    val secondaryLabel = if (expanded) "收起" else "看全部 ${chats.size} 个"
    // Equal weights split the pill row evenly between the two buttons.
    PanelSecondaryButton(secondaryLabel, Modifier.weight(1f), onClick = onSecondaryClick)
    PanelTertiaryButton("详情", Modifier.weight(1f), onClick = onTertiaryClick)
}

@Composable
private fun LocalBotSegmentedGroup(
    bot: LocalBot,
    appid: String,
    chats: List<JSONObject>,
    shown: List<JSONObject>,
    expanded: Boolean,
    selecting: Boolean,
    selected: Set<SelectedKey>,
    onToggleSelect: (String) -> Unit,
    onLongPress: (String) -> Unit,
    onToggleExpand: () -> Unit,
    onDelete: (String) -> Unit,
    onOpen: () -> Unit,
) {
    SegmentedGroup(Modifier.segmentedGroupInsets()) {
        item {
            // The persona segment is left out when blank, e.g. enabled, no persona and 3 chats
            // gives "已启用 · 3 个会话".
            SegmentedRowItem(
                bot.title,
                "${if (bot.enabled) "已启用" else "未启用"}${if (bot.persona.isNotBlank()) " · ${bot.persona}" else ""} · ${chats.size} 个会话",
                Icons.Filled.Smartphone,
            )
        }
        // The header row still renders above this hint, reading "0 个会话".
        if (chats.isEmpty()) {
            item {
                Text(
                    "该 Bot 下暂无会话。滚到页面底部点「获取会话列表」拉取一次。",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = PanelTokens.rowHPad, vertical = 8.dp),
                )
            }
        }

        // Only `shown` gets rows, while the header and pill label count all of `chats`.
        for (chat in shown) {
            // optString returns an empty string instead of throwing when "key" is absent.
            val key = chat.optString("key")
            item {
                BotSegmentedGroupItem(
                    chat,
                    key,
                    selecting,
                    onToggleSelect,
                    onLongPress,
                    selected,
                    appid,
                    onDelete,
                )
            }
        }

        // The expand/details pill row appears only above 4 chats, so with 4 or fewer neither
        // onToggleExpand nor onOpen can be reached from this group. With 6 chats, collapsed, the
        // label reads "看全部 6 个".
        if (chats.size > 4) {
            item {
                SegmentedContentItem {
                    PanelPillRow {
                        PanelSecondaryButton(
                            if (expanded) "收起" else "看全部 ${chats.size} 个",
                            Modifier.weight(1f),
                            onClick = onToggleExpand,
                        )
                        PanelTertiaryButton("详情", Modifier.weight(1f), onClick = onOpen)
                    }
                }
            }
        }
    }
}
