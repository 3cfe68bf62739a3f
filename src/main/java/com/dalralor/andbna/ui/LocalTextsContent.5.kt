package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.ui.component.PanelEntityRow
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelTertiaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Text

// Body of a bot's grouped card: the title and summary row, a divider, the memory entries
// and, for more than four sessions, a pill row.
@Composable
private fun ColumnScope.BotMemoryCard(
    sessions: List<*>,
    bot: LocalBot,
    rows: List<JSONObject>,
    selectionMode: Boolean,
    selected: MutableState<Set<SelectedKey>>,
    scope: CoroutineScope,
    context: Context,
    deleteStateA: MutableState<*>,
    deleteStateB: MutableState<*>,
    deleteStateC: MutableState<*>,
    deleteCountA: MutableIntState,
    deleteCountB: MutableIntState,
    pillFlag: Boolean,
    onPill: (Any?) -> Unit,
    pillState: MutableState<*>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                bot.title,
                color = PanelColors.onSurface,
                fontSize = PanelTokens.EntityTitleSize,
                fontWeight = FontWeight(550),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // With the bot enabled, persona "P" and 3 sessions this reads "已启用 · P · 3 个会话". A
            // blank persona drops its segment.
            val summary = StringBuilder(if (bot.enabled) "已启用" else "未启用")
            if (bot.persona.isNotBlank()) {
                summary.append(" · ").append(bot.persona)
            }
            Text(
                summary.append(" · ${sessions.size} 个会话").toString(),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.EntitySubtitleSize,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
    HorizontalDivider(
        modifier = Modifier.padding(top = PanelTokens.ContentGap),
        thickness = PanelTokens.Divider,
        color = PanelColors.dividerLine,
    )
    // Animates the height change as entries appear or disappear.
    Column(Modifier.animateContentSize()) {
        // The placeholder depends on sessions, not on rows; rows still render if any are passed.
        if (sessions.isEmpty()) {
            Text(
                "这个 bot 还没有记忆",
                Modifier.padding(vertical = PanelTokens.ContentGap),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.EntitySubtitleSize,
            )
        }
        rows.forEach { row ->
            val rowKey = row.optString("key")
            // Pairs the bot's appid with the row key, so equal keys under different bots stay
            // distinct selections.
            val key = SelectedKey(bot.appid, rowKey)
            // While selecting, a tap toggles the entry; otherwise a long press starts selecting.
            val onClick: (() -> Unit)? = if (selectionMode) {
                // Not keyed on selected; the lambda keeps the state object from its first
                // composition.
                remember(bot, rowKey) { { toggleSelect(selected, bot.appid, rowKey) } }
            } else {
                null
            }
            // Keyed on selectionMode so the captured flag stays current; a stale lambda could
            // start a new selection while one is already active.
            val onLongClick: () -> Unit = remember(selectionMode, bot, rowKey) {
                {
                    if (!selectionMode) {
                        enterSelect(selected, bot.appid, rowKey)
                    }
                }
            }
            // The title shows at most 18 characters of the key.
            PanelEntityRow(
                Icons.Filled.Forum,
                "${row.optString("type")} · ${rowKey.take(18)}",
                "${row.optInt("count")} 条 · ${row.optString("last")}",
                false,
                false,
                onClick,
                onLongClick,
                { rowSelectCheckbox(selectionMode, key, selected) },
                {
                    // The delete button shows only outside selection mode and deletes just this
                    // entry's key.
                    if (!selectionMode) {
                        val onDelete: () -> Unit = remember(scope, context, bot, rowKey) {
                            {
                                deleteKeys(
                                    scope, context, deleteStateA, deleteStateB, deleteStateC, deleteCountA,
                                    selected, deleteCountB, bot.appid, listOf(rowKey)
                                )
                            }
                        }
                        PanelTertiaryButton("删", onClick = onDelete)
                    }
                },
                false,
            )
        }
    }
    // The pill row appears from five sessions up; four or fewer show none.
    if (sessions.size > 4) {
        PanelPillRow {
            pillRowContent(pillFlag, sessions, bot, onPill, pillState, this)
        }
    }
}
