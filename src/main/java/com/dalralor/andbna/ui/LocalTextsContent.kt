/*
 * Shows locally stored bot memory on two screens. LocalTextsContent loads the bot list once on the
 * IO dispatcher, reads each bot's session list into a map keyed by appid, and lays out a search
 * field, sender chips, matching session cards and one card per bot. All selection, deletion and
 * undo state lives in MutableState holders created there and handed down to the helpers, which
 * write back into them. After a delete, the helpers bump a tick that reloads the sessions and a
 * sequence number that opens a 10-second undo window. Undo calls MemoryRepo.undo for each appid
 * that was deleted from. MemoryDetailContent does the same for one appid, splitting its sessions
 * by key prefix and offering per-session delete, refresh and clear.
 */
package com.dalralor.andbna.ui

import android.content.Context
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.local.MemoryRepo
import com.dalralor.andbna.ui.component.PanelAnimatedNotice
import com.dalralor.andbna.ui.component.PanelCheckCircle
import com.dalralor.andbna.ui.component.PanelChip
import com.dalralor.andbna.ui.component.PanelConfirmDialog
import com.dalralor.andbna.ui.component.PanelEntityRow
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelInfoRow
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelScreen
import com.dalralor.andbna.ui.component.PanelSecondaryButton
import com.dalralor.andbna.ui.component.PanelSelectBar
import com.dalralor.andbna.ui.component.PanelTertiaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.component.material.SegmentedContentItem
import com.dalralor.andbna.ui.component.material.SegmentedGroup
import com.dalralor.andbna.ui.component.material.SegmentedInfoItem
import com.dalralor.andbna.ui.component.material.SegmentedMetrics
import com.dalralor.andbna.ui.component.material.SegmentedRowItem
import com.dalralor.andbna.ui.component.material.segmentedGroupInsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.HorizontalDivider

// 本地聊天记录内容：列出每个 bot 的 session 列表，支持按发件人筛选、搜索与多选删除。

private const val TAG = "LocalTexts"

// Colours of the session cards, from the app's tokens.
private val Forest = Tokens.Ok
/**
 * Used as the keyword highlight colour in SessionCard only when nameColor is null; the one
 * SessionCard call in LocalTextsContent passes Forest instead.
 */
private val FilledChipGreen = Tokens.OkIcon
/**
 * A composable getter, so it can only be read during composition; it colours each session card's
 * title.
 */
private val warmWhite: Color @Composable get() = PanelColors.onSurface

/**
 * In Material mode the default card colours apply; otherwise the container takes the panel
 * surface-container colour. Selected session cards do not use this and take a tint of headerColor
 * instead.
 */
@Composable
private fun MaterialTheme.materialCardColors(materialLocal: Boolean): CardColors =
  if (materialLocal) CardDefaults.cardColors() else CardDefaults.cardColors(containerColor = PanelColors.surfaceContainer)

/** A selected key belonging to an app. */
private data class SelectedKey(val appid: String, val key: String)

/**
 * Owns every piece of state on the list screen. Sessions are kept per bot, then flattened for
 * counts, sender chips and search. The per-bot cards come from buildPanelScreen below the search
 * results. Deletes from the selection bar and from a row's delete button both end in the same
 * tick, notice and undo state.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun LocalTextsContent(
  metrics: Metrics,
  bottomInset: Dp = 0.dp,
  onOpen: (appid: String) -> Unit = {},
) {
  val context = LocalContext.current
  // Coroutines for refresh, delete and undo are launched here, so they are cancelled when this
  // screen leaves composition.
  val scope = rememberCoroutineScope()
  // The state holders are kept alongside the delegates so helpers can be handed the holders and
  // write back into this screen's state.
  // bot 列表只在首次进入时于 IO 线程加载一次
  val botsState = remember { mutableStateOf<List<LocalBot>>(emptyList()) }
  var bots by botsState
  LaunchedEffect(Unit) { bots = withContext(Dispatchers.IO) { loadBots(context) } }
  val sessionsState = remember { mutableStateOf<Map<String, List<JSONObject>>>(emptyMap()) }
  var sessions by sessionsState
  var query by remember { mutableStateOf("") }
  // Bumped after each delete or undo; a change re-runs the LaunchedEffect that reads the sessions
  // again.
  val refreshTickState = remember { mutableIntStateOf(0) }
  val refreshTick by refreshTickState
  // 发件人过滤：选中后只显示含该发件人的 session。
  var filter by remember { mutableStateOf("") }
  // 多选状态：长按条目进入，逐条选中后批量删除。
  val selected = remember { mutableStateOf<Set<SelectedKey>>(emptySet()) }
  val showDeleteDialogState = remember { mutableStateOf(false) }
  var showDeleteDialog by showDeleteDialogState
  // Drives the pull-to-refresh indicator; true only while refreshMemory's coroutine runs.
  var isRefreshing by remember { mutableStateOf(false) }
  // 本次删除的快照，仅在内存中保留 10 秒的撤销窗口。
  val undoableState = remember { mutableStateOf(false) }
  var undoable by undoableState
  // Appids whose last delete can be undone; undo calls MemoryRepo.undo once for each entry. It is
  // emptied after an undo, and set to an empty list when a delete reports it cannot be undone.
  val undoAppids = remember { mutableStateOf<List<String>>(emptyList()) }
  // The last delete or undo result, shown in the notice; expandedAppid is the bot shown in full.
  val msg = remember { mutableStateOf("") }
  // Holds a single appid, so expanding one bot collapses whichever was expanded before; an empty
  // string means none is expanded.
  val expandedAppid = remember { mutableStateOf("") }
  // 每次删除自增；LaunchedEffect 以此为 key 在 10 秒后关闭撤销窗口。
  val undoSeqState = remember { mutableIntStateOf(0) }
  val undoSeq by undoSeqState
  // Selection mode has no flag of its own: it is on exactly while the set is non-empty, so
  // toggling off the last selected entry leaves the mode.
  val selecting = selected.value.isNotEmpty()
  // Keyed on the sequence number, so each new delete cancels the pending delay and starts a fresh
  // one. The undo window therefore always closes 10 seconds after the latest delete. The value 0
  // is skipped, so no timer runs on first composition.
  LaunchedEffect(undoSeq) {
    if (undoSeq > 0) {
      delay(10_000)
      undoable = false
    }
  }

  // Chooses between the segmented Material layout and the panel-card layout for cards and bot
  // groups.
  val materialLocal = LocalUiMode.current == UiMode.Material
  // Re-reads sessions when the tick changes or when the bot count changes, which covers the first
  // load: bots start empty and the size changes once loadBots returns.
  LaunchedEffect(refreshTick, bots.size) {
    sessions = readLocalSessions(context, bots)
  }
  // 多选时隐藏底栏，离开页面时恢复。
  val bottomBarVisible = LocalBottomBarVisible.current
  // Hides the app's bottom bar while selecting, so the selection bar and dialog have the screen;
  // the DisposableEffect below makes sure it is shown again when the screen is left.
  LaunchedEffect(selecting) { bottomBarVisible.value = !selecting }
  DisposableEffect(Unit) { onDispose { bottomBarVisible.value = true } }
  // Every bot's sessions in one list, in the map's iteration order; it feeds the counts, the
  // sender chips and the search.
  val allSessions = sessions.values.flatten()
  // Counts only enabled bots, while the per-bot cards list every loaded bot.
  val botNum = bots.count { it.enabled }
  // Sums each session's count field; a session without one adds 0.
  val msgCount = allSessions.sumOf { it.optInt("count") }
  // 发件人清单：跨 session 汇总 who 数组并计数，按频次降序排。
  val senders =
    remember(allSessions) {
      // Each session's who array adds one count per listed name, and blank names are dropped.
      // Example: who ["A","B"] and ["A"] give A 2, then B 1. A session with no who array adds
      // nothing.
      allSessions
        .flatMap { s -> (0 until (s.optJSONArray("who") ?: JSONArray()).length()).map { s.optJSONArray("who")!!.optString(it) } }
        .filter { it.isNotBlank() }
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedByDescending { it.value }
    }

  // Unlike a delete, this reloads both bots and sessions directly instead of going through the
  // tick. It also clears the query and closes any open undo window before the indicator stops.
  fun refreshMemory() {
    isRefreshing = true
    scope.launch {
      bots = withContext(Dispatchers.IO) { loadBots(context) }
      sessions = readLocalSessions(context, bots)
      query = ""
      undoable = false
      isRefreshing = false
    }
  }

  // Back clears the selection only while selecting; otherwise the handler is disabled and back
  // behaves as usual.
  BackHandler(enabled = selecting) { selected.exitSelect() }

  // While selecting, the selection bar replaces the top bar and pull-to-refresh is switched off.
  PanelScreen(
    bottomInset = bottomInset,
    refreshing = isRefreshing,
    // 多选模式下不允许下拉刷新
    onRefresh = if (selecting) null else ({ refreshMemory() }),
    topBar = if (selecting) { { LocalTextsSelectBar(selected, sessionsState, showDeleteDialogState) } } else null,
  ) {
    // Header with the enabled-bot count and the total message count across all sessions.
    item {
      Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Text("本地记忆", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Forest)
        Text("$botNum bot · $msgCount msgs", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline, fontWeight = FontWeight.Light)
      }
    }
    // 搜索框：提交时只收起键盘，保留当前查询。
    item {
      val focusManager = LocalFocusManager.current
      // Emptying the text, by typing or with the clear button, also drops the sender filter.
      // Typing does not clear a chosen sender, so both can apply at once.
      OutlinedTextField(
        value = query,
        onValueChange = { query = it; if (query.isEmpty()) filter = "" },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).padding(top = 6.dp).semantics { contentDescription = "本地消息搜索" },
        singleLine = true,
        placeholder = { Text("搜索本地记忆", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        trailingIcon = {
          if (query.isNotEmpty()) {
            IconButton(onClick = { query = ""; filter = "" }) {
              Icon(Icons.Filled.Close, contentDescription = "清空搜索")
            }
          }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
      )
    }
    // 发件人过滤行
    if (senders.isNotEmpty()) {
      item {
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalArrangement = Arrangement.spacedBy(4.dp),
          modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        ) {
          // The 'all' chip is selected whenever no sender filter is set, and it shows the total
          // session count.
          FilterChip(
            selected = filter.isEmpty(),
            onClick = { filter = "" },
            label = { Text("全部 ${allSessions.size}") },
          )
          // Picking a sender clears the query. Tapping the sender that is already selected sets it
          // again rather than clearing it.
          senders.forEach { (name, n) ->
            FilterChip(
              selected = filter == name,
              onClick = { filter = name; query = "" },
              label = { Text("$name $n") },
            )
          }
        }
      }
    }
    // The trimmed query is used only for the length checks and matching; the card highlight
    // receives the query as typed and trims it itself.
    val trimmed = query.trim()
    // Example: with no sender chosen and query "a", nothing matches; with query "ab", sessions
    // whose title or summary contains "ab" in any case match. With sender "X" and an empty query,
    // only sessions whose who array holds exactly "X" match.
    val filtered =
      allSessions.filter { s ->
        val who = s.optJSONArray("who") ?: JSONArray()
        // Nothing is listed until a sender is picked or the query has 2 characters: the bots'
        // cards below list every session.
        (filter.isNotEmpty() || trimmed.length >= 2) &&
          (filter.isEmpty() || (0 until who.length()).any { who.optString(it) == filter }) &&
          (trimmed.length < 2 || s.optString("title").contains(trimmed, ignoreCase = true) || s.optString("summary").contains(trimmed, ignoreCase = true))
      }
    // The message depends only on the query length. A sender filter that matches nothing with an
    // empty query therefore shows the first message.
    val emptyMsg =
      when {
        trimmed.isEmpty() -> {
          "点 bot 搜索消息。"
        }
        trimmed.length == 1 -> {
          "搜索词达到 2 位以上才搜。"
        }
        else -> {
          "这个字不在记忆里。"
        }
      }
    if (filtered.isEmpty()) {
      item {
        Text(
          emptyMsg,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.outline,
        )
      }
    }
    // Each match becomes a card. Its selection key pairs the owning bot's appid with the
    // session_id field.
    items(filtered) { s ->
      val sid = s.optString("session_id")
      // A session carries no appid; the bot whose list holds it gives it.
      val appid = sessions.entries.firstOrNull { s in it.value }?.key.orEmpty()
      SessionCard(
        s = s,
        contentDescription = if (SelectedKey(appid, sid) in selected.value) "取消选择" else "选择",
        onOpen = {
          if (selecting) {
            // In selection mode a tap only toggles this card; it never opens anything.
            selected.toggleSelect(appid, sid)
          } else {
            // Outside selection mode a tap opens the owning bot's detail, using the appid found
            // above.
            onOpen(appid)
          }
        },
        // 长按条目进入多选并切换该条的选中状态
        onLongOpen = { selected.toggleSelect(appid, sid) },
        selected = SelectedKey(appid, sid) in selected.value,
        materialLocal = materialLocal,
        nameColor = Forest,
        headerColor = MaterialTheme.colorScheme.primary,
        highlightQuery = query.takeIf { it.isNotBlank() },
      )
    }
    // The notice, overview, per-bot cards and names list follow the search results. selecting is
    // passed as showAll, so every session of every bot is listed while selecting.
    buildPanelScreen(
      scope, context, botsState, sessionsState, expandedAppid, undoAppids, selected, undoableState, refreshTickState, msg,
      undoSeqState, materialLocal, botNum, allSessions, msgCount, senders, selecting, onOpen,
    )
  }

  // The title and confirm label read the selection size at each recomposition. Confirming closes
  // the dialog before the delete coroutine starts.
  PanelConfirmDialog(
    show = showDeleteDialog,
    title = "删除所选记忆",
    body = "将删除 ${selected.value.size} 段记忆，10 秒内可撤销。",
    confirmLabel = "删除 ${selected.value.size} 段",
    onConfirm = {
      showDeleteDialog = false
      deleteSelected(scope, selected, context, botsState, msg, undoableState, undoAppids, undoSeqState, refreshTickState)
    },
    onDismiss = { showDeleteDialog = false },
  )
}

/**
 * Renders one session as a card with title, time and count, senders and a summary preview. A
 * selected card gets a 2 dp border and a container tinted with headerColor at 14% alpha. Tap and
 * long press go straight to the caller's lambdas.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SessionCard(
  s: JSONObject,
  contentDescription: String,
  onOpen: () -> Unit,
  onLongOpen: () -> Unit,
  selected: Boolean,
  materialLocal: Boolean = false,
  nameColor: Color? = null,
  headerColor: Color = Color(0xFFFFC107),
  highlightQuery: String? = null,
) {
  val started = s.optString("started_at")
  // Keeps the first 16 characters of started_at, enough for the date with hours and minutes, and
  // drops seconds or a zone suffix. Shorter values show as they are.
  val dateLabel = if (started.length >= 16) started.take(16) else started
  Card(
    modifier =
      Modifier.fillMaxWidth().semantics { this.contentDescription = if (selected) "已选 ${s.optString("title")}" else contentDescription }
        .combinedClickable(onClick = onOpen, onLongClick = onLongOpen)
        .then(if (selected) Modifier.border(2.dp, headerColor, RoundedCornerShape(8.dp)) else Modifier),
    shape = RoundedCornerShape(8.dp),
    colors = if (selected) CardDefaults.cardColors(containerColor = headerColor.copy(alpha = 0.14f)) else MaterialTheme.materialCardColors(materialLocal = materialLocal),
    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
  ) {
    Row(modifier = Modifier.padding(8.dp, 6.dp, 8.dp, 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An empty or missing title shows a placeholder instead of a blank line; long titles stop
        // at three lines.
        Text(
          s.optString("title").ifEmpty { "(无标题)" },
          style = MaterialTheme.typography.titleMedium,
          color = warmWhite,
          fontWeight = FontWeight.SemiBold,
          maxLines = 3,
          overflow = TextOverflow.Ellipsis,
          lineHeight = 22.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
          // 时间与消息数合为一行
          Text("$dateLabel · ${s.optInt("count")} message", style = MaterialTheme.typography.labelMedium, color = headerColor, fontWeight = FontWeight.Bold)
        }
        // A missing who array gives no names, and the sender line is then left out.
        val senders = (0 until (s.optJSONArray("who") ?: JSONArray()).length()).map { s.optJSONArray("who")!!.optString(it) }
        if (senders.isNotEmpty()) {
          Text(
            text = senders.joinToString(" · "),
            style = MaterialTheme.typography.labelSmall.copy(lineHeight = 13.sp),
            color = headerColor,
            fontWeight = FontWeight.Bold,
          )
        }
        // 摘要：命中搜索词时截取其前后文并高亮关键词
        val clean = s.optString("summary")
          .replace("[", "")
          .replace("]", "")
          .replace("\"", "")
        // The highlight needs at least 2 characters after trimming, matching the search rule; a
        // blank or null query goes to the plain preview.
        val kw = highlightQuery?.trim()?.takeIf { it.length >= 2 }
        // indexOf here is case-sensitive. A session matched by the case-insensitive filter but
        // with different case in its summary gets the plain 40-character preview.
        val pos = kw?.let { clean.indexOf(it) }
        // The summary has square brackets and double quotes removed before matching, so the
        // position refers to the cleaned text.
        if (clean.isNotBlank() && kw != null && pos != null && pos >= 0) {
          // Up to 5 characters before the match are kept. Example: summary "abcdefghijklmnop" with
          // keyword "hij" gives pos 7 and from 2, so the prefix is "cdefg".
          val from = (pos - 5).coerceAtLeast(0)
          // Ends 5 characters after the match, capped at the text length. In the same example, lt
          // is min(15, 16) = 15, so "klmno" follows the keyword.
          val lt = (pos + kw.length + 5).coerceAtMost(clean.length)
          val hl = AnnotatedString.Builder().run {
            val pre = clean.substring(from, pos)
            pushStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface))
            append(pre)
            pop()
            pushStyle(SpanStyle(color = nameColor ?: FilledChipGreen, fontWeight = FontWeight.Medium))
            // The keyword is appended as typed, not as a slice of the summary; the two are the
            // same text because indexOf matched exactly.
            append(kw)
            pop()
            pushStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface))
            append(clean.substring(pos + kw.length, lt))
            pop()
            // Everything after lt is appended as well, so only the start of the summary is
            // trimmed. In the example, the final "p" is added.
            if (lt < clean.length) {
              pushStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface))
              append(clean.substring(lt, clean.length))
              pop()
            }
            toAnnotatedString()
          }
          Text(hl, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp), lineHeight = 15.sp)
        } else if (clean.isNotBlank()) {
          // Without a highlightable match, a non-blank summary shows only its first 40 characters.
          Text(clean.take(40), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(top = 4.dp), lineHeight = 15.sp)
        }
      }
    }
  }
}

// Helpers for the local texts screen: state readers and writers, the selection helpers,
// and the two delete routines that run in a coroutine.

private val MutableState<List<LocalBot>>.bots: List<LocalBot> get() = value
/**
 * Read-only views of the state holders, so the helpers below can read a value through a name
 * describing it.
 */
private val MutableState<Map<String, List<JSONObject>>>.groups: Map<String, List<JSONObject>> get() = value
private val MutableState<String>.msg: String get() = value
private val MutableIntState.tick: Int get() = intValue
private val MutableState<String>.input: String get() = value
private val MutableState<Set<SelectedKey>>.selected: Set<SelectedKey> get() = value
/**
 * Read-write wrappers: assigning through confirming, showDialog or undoable writes the holder's
 * value and triggers recomposition of readers.
 */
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

/**
 * Clearing the set also ends selection mode, which shows the bottom bar again through the
 * LaunchedEffect on selecting.
 */
private fun MutableState<Set<SelectedKey>>.exitSelect() {
    value = emptySet()
}
/**
 * Adding a key already present leaves the set unchanged, so a repeated long press cannot deselect.
 */
private fun MutableState<Set<SelectedKey>>.enterSelect(appid: String, keyName: String) {
    value = selected + SelectedKey(appid, keyName)
}
/**
 * Keys compare by appid and key together, so equal keys under different bots toggle independently.
 */
private fun MutableState<Set<SelectedKey>>.toggleSelect(appid: String, keyName: String) {
    val k = SelectedKey(appid, keyName)
    value = if (selected.contains(k)) selected - k else selected + k
}
/**
 * Replaces the selection with one key per item of every bot, built from each item's key field.
 */
private fun MutableState<Set<SelectedKey>>.selectAll(groups: MutableState<Map<String, List<JSONObject>>>) {
    value = groups.groups.entries.flatMap { (appid, items) ->
        items.map { it -> SelectedKey(appid, it.optString("key")) }
    }.toSet()
}

// Labels a per-bot result with the bot's title, falling back to its appid.
private fun MutableState<List<LocalBot>>.formatLine(p: Pair<String, MemoryRepo.Result>): CharSequence {
    val (appid, r) = p
    // Example: an appid with no loaded bot yields a line that starts with the appid itself.
    val name = bots.firstOrNull { it.appid == appid }?.title ?: appid
    return "$name：${r.text}"
}

/**
 * Deletes keys of one bot. The file operation runs on the IO dispatcher; the results are written
 * back to state after the coroutine resumes.
 */
private fun deleteKeys(
    scope: CoroutineScope, context: Context,
    msg: MutableState<String>, undoable: MutableState<Boolean>,
    undoAppids: MutableState<List<String>>, undoSeq: MutableIntState,
    selected: MutableState<Set<SelectedKey>>, tick: MutableIntState,
    appid: String, keys: List<String>
) {
    // Returns before launching when there is no appid or no key, so no notice, tick or undo state
    // changes.
    if (appid.isBlank() || keys.isEmpty()) return
    scope.launch {
        val r = withContext(Dispatchers.IO) { removeKeys(context, appid, keys) }
        // Message and undo flag come straight from the repository result.
        msg.value = r.text; undoable.undoable = r.undo
        // The sequence number is bumped even when the result is not undoable. The timer it
        // restarts then only sets undoable to false again.
        undoAppids.value = if (r.undo) listOf(appid) else emptyList(); undoSeq.intValue = undoSeq.undoSeq + 1
        // Selection is cleared after the delete, and the tick bump reloads sessions so the deleted
        // rows disappear.
        selected.exitSelect(); tick.intValue = tick.tick + 1
    }
}

/**
 * Deletes the whole selection, with one repository call per bot.
 */
private fun deleteSelected(
    scope: CoroutineScope, selected: MutableState<Set<SelectedKey>>,
    context: Context, bots: MutableState<List<LocalBot>>,
    msg: MutableState<String>, undoable: MutableState<Boolean>,
    undoAppids: MutableState<List<String>>, undoSeq: MutableIntState,
    tick: MutableIntState
) {
    // An empty selection returns without launching.
    if (selected.selected.isEmpty()) return
    val byBot = mutableMapOf<String, MutableList<String>>()
    // Groups keys by bot. Example: (a,k1), (b,k2), (a,k3) give a: [k1, k3] and b: [k2].
    selected.selected.forEach { byBot.getOrPut(it.appid) { mutableListOf() }.add(it.key) }
    // The count is read before launching because the selection is cleared when the coroutine
    // finishes.
    val n = selected.selected.size
    scope.launch {
        val outcomes = withContext(Dispatchers.IO) { removeGroups(byBot, context) }
        // A single bot's result is shown as is. Several are joined, each line labelled with its
        // bot title through formatLine.
        msg.value = if (outcomes.size == 1) outcomes.first().second.text
        else outcomes.joinToString("；") { bots.formatLine(it) }
        // Undo is offered only if every bot's delete reported it undoable. One non-undoable result
        // hides undo for all of them.
        undoable.undoable = outcomes.all { it.second.undo }
        undoAppids.value = if (undoable.undoable) outcomes.map { it.first } else emptyList()
        undoSeq.intValue = undoSeq.undoSeq + 1
        Log.i("LocalTexts", "多选删除：$n 段 / ${byBot.size} 个 bot")
        selected.exitSelect(); tick.intValue = tick.tick + 1
    }
}

/**
 * Suspends on MemoryRepo.deleteMany; the caller already switches to the IO dispatcher.
 */
private suspend fun removeKeys(ctx: Context, appid: String, keys: List<String>) =
    MemoryRepo.deleteMany(ctx, appid, keys)

/**
 * Runs the deletes one bot after another, in the map's insertion order, and pairs each appid with
 * its result.
 */
private suspend fun removeGroups(groups: Map<String, List<String>>, ctx: Context) =
    groups.map { (appid, keys) ->
      appid to MemoryRepo.deleteMany(ctx, appid, keys)
    }

/**
 * Calls MemoryRepo.undo once per appid, in list order, and returns the results in that same order.
 */
internal suspend fun undoAll(appids: List<String>, ctx: Context) =
    appids.map {
      MemoryRepo.undo(ctx, it)
    }

/**
 * Reads the appid list at call time, undoes each one on the IO dispatcher, then shows the joined
 * messages.
 */
private suspend fun undoAndUpdate(
    undoAppids: MutableState<List<String>>,
    ctx: Context,
    msg: MutableState<String>,
    undoable: MutableState<Boolean>,
    tick: MutableIntState,
) {
  val appids = undoAppids.value
  val res =
      withContext(Dispatchers.IO) {
        undoAll(appids, ctx)
      }
  msg.value = res.joinToString("；") { it.text }
  // Undo is closed and the list emptied, so the button disappears. The undo sequence number is
  // left alone, and its pending timer later sets the flag to false again.
  undoable.value = false
  undoAppids.value = emptyList()
  // The tick bump reloads the sessions, so restored entries reappear.
  tick.intValue = tick.intValue + 1
}

/**
 * Single-appid counterpart of undoAll, returning MemoryRepo.undo's result unchanged.
 */
private suspend fun undoMemory(ctx: Context, appid: String) = MemoryRepo.undo(ctx, appid)

/** 多选模式下的选择栏：全选、退出选择、删除确认。 */
@Composable
private fun LocalTextsSelectBar(
    selected: MutableState<Set<SelectedKey>>,
    sessions: MutableState<Map<String, List<JSONObject>>>,
    confirmOpen: MutableState<Boolean>,
) {
    // Read during composition, so the count in the bar follows every toggle.
    val n = selected.selected.size
    // Select all replaces the selection with every entry across all bots. Cancel clears it, which
    // also leaves selection mode.
    PanelSelectBar(
        count = n,
        onSelectAll = { selected.selectAll(sessions) },
        onCancel = { selected.exitSelect() },
        // 0 选中时不弹出删除确认
        onDelete = { if (selected.selected.isNotEmpty()) confirmOpen.confirming = true },
    )
}

// The last delete or undo result; while the delete can be undone, with an undo button.
@Composable
private fun LocalTextsNotice(
    scope: CoroutineScope,
    context: Context,
    msg: MutableState<String>,
    undoable: MutableState<Boolean>,
    undoAppids: MutableState<List<String>>,
    tick: MutableIntState,
) {
    // Undo runs in a coroutine on the screen scope; the notice text is then replaced by the undo
    // results.
    MemoryNotice(msg.value, undoable.value) { scope.launch { undoAndUpdate(undoAppids, context, msg, undoable, tick) } }
}

// Fills the panel screen's lazy list with the notice, overview, per-bot, empty and names sections.
private fun LazyListScope.buildPanelScreen(
    scope: CoroutineScope,
    context: Context,
    bots: MutableState<List<LocalBot>>,
    sessionsByAppid: MutableState<Map<String, List<JSONObject>>>,
    expandedAppid: MutableState<String>,
    undoAppids: MutableState<List<String>>,
    selected: MutableState<Set<SelectedKey>>,
    undoable: MutableState<Boolean>,
    tick: MutableIntState,
    noticeText: MutableState<String>,
    undoSeq: MutableIntState,
    useSegmented: Boolean,
    enabledCount: Int,
    sessions: List<JSONObject>,
    entryCount: Int,
    memoryHits: List<Map.Entry<String, Int>>,
    showAll: Boolean,
    onBotClick: (String) -> Unit
) {
    // Keyed items keep their identity when bot cards are added or removed. The notice animates in
    // while its text is non-blank.
    item(key = "notice") {
        PanelAnimatedNotice(
            visible = noticeText.value.isNotBlank(),
        ) {
            LocalTextsNotice(scope, context, noticeText, undoable, undoAppids, tick)
        }
    }

    // The overview shows the same three numbers in either layout; only the container differs.
    item(key = "overview") {
        if (useSegmented) {
            SegmentedGroup(modifier = Modifier.segmentedGroupInsets()) {
                item { SegmentedInfoItem("启用 bot", "$enabledCount 个", Icons.Filled.Smartphone) }
                item { SegmentedInfoItem("会话", "${sessions.size} 个", Icons.Filled.Forum) }
                item { SegmentedInfoItem("条目", "$entryCount 条", Icons.Filled.Notes) }
            }
        } else {
            PanelGroupCard {
                PanelInfoRow(Icons.Filled.Smartphone, "启用 bot", "$enabledCount 个")
                PanelInfoRow(Icons.Filled.Forum, "会话", "${sessions.size} 个")
                PanelInfoRow(Icons.Filled.Notes, "条目", "$entryCount 条", true)
            }
        }
    }

    // Each bot gets its own keyed item, even when it has no sessions.
    for (bot in bots.value) {
        val botSessions = sessionsByAppid.value[bot.appid].orEmpty()
        val expanded = expandedAppid.value == bot.appid
        // Example: a bot with 6 sessions shows its first 4 unless it is expanded or showAll is
        // set; its pill row then offers all 6.
        val visibleSessions = if (expanded || showAll) botSessions else botSessions.take(4)
        item(key = "bot-${bot.appid}") {
            LocalBotItem(
                useSegmented, bot, botSessions, visibleSessions, expanded, showAll, scope, context, onBotClick,
                selected, expandedAppid, noticeText, undoable, undoAppids, undoSeq, tick,
            )
        }
    }
    // Shown only when the bot list itself is empty, not when bots exist but have no sessions.
    if (bots.value.isEmpty()) {
        item(key = "empty") {
            if (useSegmented) SegmentedGroup(modifier = Modifier.segmentedGroupInsets()) { item { SegmentedInfoItem("没有启用中的 bot", "请在宿主里启用") } }
            else PanelGroupCard { PanelInfoRow(Icons.Filled.Smartphone, "没有启用中的 bot", "请在宿主里启用") }
        }
    }

    // Lists at most the eight most frequent senders, already sorted by count.
    item(key = "names") {
        if (useSegmented) {
            SegmentedGroup(modifier = Modifier.segmentedGroupInsets()) {
                item { Text("称呼表", fontWeight = FontWeight(550), color = PanelColors.onSurface) }
                if (memoryHits.isEmpty()) item { Text("记忆里还没有称呼 —— 先聊几句再回来看", fontSize = PanelTokens.EntitySubtitleSize, color = PanelColors.onSurfaceVariantSummary) }
                else memoryHits.take(8).forEach { (name, count) -> item { SegmentedRowItem(name, "记忆里出现 $count 条", Icons.Filled.Person) } }
            }
        } else {
            PanelGroupCard {
                Text("称呼表", fontSize = PanelTokens.EntityTitleSize, fontWeight = FontWeight(550), color = PanelColors.onSurface)
                HorizontalDivider(Modifier.padding(top = PanelTokens.ContentGap), color = PanelColors.dividerLine, thickness = PanelTokens.Divider)
                if (memoryHits.isEmpty()) Text("记忆里还没有称呼 —— 先聊几句再回来看", fontSize = PanelTokens.EntitySubtitleSize, color = PanelColors.onSurfaceVariantSummary, modifier = Modifier.padding(vertical = PanelTokens.ContentGap))
                else memoryHits.take(8).forEachIndexed { index, (name, count) ->
                    PanelEntityRow(Icons.Filled.Person, name, "记忆里出现 $count 条", index != memoryHits.take(8).lastIndex)
                }
            }
        }
    }

}

/**
 * Chooses the segmented group or the panel card for one bot. The segmented path passes callbacks,
 * while the card path passes the state holders.
 */
@Composable
private fun LazyItemScope.LocalBotItem(
    useSegmented: Boolean,
    bot: LocalBot,
    sessions: List<JSONObject>,
    visibleSessions: List<JSONObject>,
    expanded: Boolean,
    selecting: Boolean,
    scope: CoroutineScope,
    context: Context,
    onOpen: (String) -> Unit,
    selected: MutableState<Set<SelectedKey>>,
    expandedAppid: MutableState<String>,
    msg: MutableState<String>,
    undoable: MutableState<Boolean>,
    undoAppids: MutableState<List<String>>,
    undoSeq: MutableIntState,
    tick: MutableIntState,
) {
    if (useSegmented) {
        // In the segmented layout, a long press enters selection, a toggle flips one key, and
        // expand stores or clears this bot's appid. A delete removes just that one key.
        LocalBotSegmentedGroup(
            bot,
            bot.appid,
            sessions,
            visibleSessions,
            expanded,
            selecting,
            selected.value,
            { txt -> selected.toggleSelect(bot.appid, txt) },
            { txt -> selected.enterSelect(bot.appid, txt) },
            { expandedAppid.value = if (expanded) "" else bot.appid },
            { txt ->
                deleteKeys(
                    scope, context, msg, undoable, undoAppids, undoSeq, selected, tick,
                    bot.appid, listOf(txt)
                )
            },
            { invokeOnBotAppid(onOpen, bot) }
        )
    } else {
        // In the panel layout, the card body gets the holders and builds its own callbacks.
        PanelGroupCard {
            BotMemoryCard(
                sessions, bot, visibleSessions, selecting, selected, scope, context,
                msg, undoable, undoAppids, undoSeq, tick, expanded, onOpen, expandedAppid,
            )
        }
    }
}

/**
 * Opens the bot by appid.
 */
private fun invokeOnBotAppid(onOpen: (String) -> Unit, bot: LocalBot) {
    onOpen(bot.appid)
}

// Body of a bot's grouped card: the title and summary row, a divider, the memory entries
// and, for more than four sessions, a pill row.
@Composable
private fun ColumnScope.BotMemoryCard(
    sessions: List<JSONObject>,
    bot: LocalBot,
    rows: List<JSONObject>,
    selectionMode: Boolean,
    selected: MutableState<Set<SelectedKey>>,
    scope: CoroutineScope,
    context: Context,
    msg: MutableState<String>,
    undoable: MutableState<Boolean>,
    undoAppids: MutableState<List<String>>,
    undoSeq: MutableIntState,
    tick: MutableIntState,
    expanded: Boolean,
    onOpen: (String) -> Unit,
    expandedAppid: MutableState<String>,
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
            // Example: an enabled bot with persona "P" and 3 sessions gets the enabled label, then
            // " · P", then " · 3" with the session label. A blank persona is left out.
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
    // Animates the height change when a bot is expanded or collapsed.
    Column(Modifier.animateContentSize()) {
        // The placeholder shows only when the bot has no sessions at all; rows is then empty as
        // well.
        if (sessions.isEmpty()) {
            Text(
                "这个 bot 还没有记忆",
                Modifier.padding(vertical = PanelTokens.ContentGap),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.EntitySubtitleSize,
            )
        }
        // Rows are the visible slice, while the counts and the pill row use the full list.
        rows.forEach { row ->
            val rowKey = row.optString("key")
            val key = SelectedKey(bot.appid, rowKey)
            // While selecting, a tap toggles the entry; otherwise a long press starts selecting.
            val onClick: (() -> Unit)? = if (selectionMode) {
                // The lambda is remembered per bot and row key. It reads the selection through the
                // holder, so it always toggles against the current set.
                remember(bot, rowKey) { { selected.toggleSelect(bot.appid, rowKey) } }
            } else {
                null
            }
            // A long press enters selection only outside selection mode. While selecting, a long
            // press does nothing and taps toggle.
            val onLongClick: () -> Unit = remember(selectionMode, bot, rowKey) {
                {
                    if (!selectionMode) {
                        selected.enterSelect(bot.appid, rowKey)
                    }
                }
            }
            PanelEntityRow(
                Icons.Filled.Forum,
                "${row.optString("type")} · ${rowKey.take(18)}",
                "${row.optInt("count")} 条 · ${row.optString("last")}",
                false,
                true,
                onClick,
                onLongClick,
                { PillCheckIcon(selectionMode, key, selected) },
                {
                    // The row's delete button exists only outside selection mode, so a single
                    // delete cannot run while a batch is being chosen.
                    if (!selectionMode) {
                        // The lambda is remembered per scope, context, bot and row key, and
                        // deletes just this row through deleteKeys.
                        val onDelete: () -> Unit = remember(scope, context, bot, rowKey) {
                            {
                                deleteKeys(
                                    scope, context, msg, undoable, undoAppids, undoSeq,
                                    selected, tick, bot.appid, listOf(rowKey)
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
    // The expand and details buttons appear only when the bot has more sessions than the four
    // shown collapsed.
    if (sessions.size > 4) {
        PanelPillRow {
            PillRowContent(expanded, sessions, bot, onOpen, expandedAppid)
        }
    }
}

/**
 * Draws the check circle only in selection mode, checked when this bot-and-key pair is in the set.
 */
@Composable
private fun PillCheckIcon(show: Boolean, key: SelectedKey, selectedState: MutableState<Set<SelectedKey>>) {
    if (show) PanelCheckCircle(key in selectedState.value, Modifier.padding(end = PanelTokens.ContentGap))
}

@Composable
private fun RowScope.PillRowContent(
    expanded: Boolean,
    chats: List<JSONObject>,
    bot: LocalBot,
    onOpen: (String) -> Unit,
    appidState: MutableState<String>,
) {
    // Collapsing clears the expanded appid, expanding stores this bot's appid
    val onSecondaryClick = remember(expanded, bot) {
        { appidState.value = if (expanded) "" else bot.appid }
    }
    // Opens this bot's detail page by appid.
    val onTertiaryClick = remember(onOpen, bot) {
        { onOpen(bot.appid) }
    }
    // Example: collapsed with 7 sessions, the button offers all 7; expanded, it offers collapsing.
    val secondaryLabel = if (expanded) "收起" else "看全部 ${chats.size} 个"
    PanelSecondaryButton(secondaryLabel, Modifier.weight(1f), onClick = onSecondaryClick)
    PanelTertiaryButton("详情", Modifier.weight(1f), onClick = onTertiaryClick)
}

/**
 * Segmented-mode counterpart of BotMemoryCard. It gets the selection as a plain set and changes it
 * only through the callbacks.
 */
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
            SegmentedRowItem(
                bot.title,
                "${if (bot.enabled) "已启用" else "未启用"}${if (bot.persona.isNotBlank()) " · ${bot.persona}" else ""} · ${chats.size} 个会话",
                Icons.Filled.Smartphone,
            )
        }
        // Shown only when the bot has no sessions at all.
        if (chats.isEmpty()) {
            item {
                Text(
                    "该 Bot 下暂无会话。滚到页面底部点「获取会话列表」拉取一次。",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = SegmentedMetrics.itemHorizontal, vertical = 8.dp),
                )
            }
        }

        // One row item per visible session, each keyed by its key field.
        for (chat in shown) {
            val key = chat.optString("key")
            item {
                localBotRowItem(
                    chat,
                    key,
                    appid,
                    selecting,
                    selected,
                    onLongPress,
                    onToggleSelect,
                    onDelete,
                )
            }
        }

        // Same rule as the card layout: expand and details buttons only above four sessions.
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

/**
 * Outside selection mode a tap calls onSelect, which enters selection with this key. While
 * selecting, a long press toggles it instead. selected is always false here, so the check circle
 * is the only sign of selection.
 */
@Composable
private fun localBotRowItem(
    item: JSONObject,
    key: String,
    appid: String,
    selecting: Boolean,
    selected: Set<SelectedKey>,
    onSelect: (String) -> Unit,
    onToggleSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // The key is cut to 18 characters. A missing count shows 0, and a missing type or last shows
    // as empty text.
    SegmentedRowItem(
        title = "${item.optString("type")} · ${key.take(18)}",
        summary = "${item.optInt("count")} 条 · ${item.optString("last")}",
        icon = Icons.Filled.Forum,
        selected = false,
        onLongClick = if (selecting) ({ onToggleSelect(key) }) else null,
        selectedContent = { localBotCheckCircle(selecting, selected, key, appid) },
        onClick = { selectIfNotSelecting(selecting, onSelect, key) },
    ) {
        // The delete button is only offered outside selection mode
        if (!selecting) PanelTertiaryButton("删", onClick = { invokeDelete(onDelete, key) })
    }
}

@Composable
private fun localBotCheckCircle(
    selecting: Boolean,
    selected: Set<SelectedKey>,
    key: String,
    appid: String,
) {
    if (selecting) {
        // Keys pair the appid with the key, so equal keys under different bots are checked
        // independently.
        PanelCheckCircle(
            checked = SelectedKey(appid, key) in selected,
            modifier = Modifier.padding(end = PanelTokens.ContentGap),
        )
    }
}

/**
 * A tap acts only outside selection mode. While selecting, a tap does nothing here, and long press
 * goes to onToggleSelect instead.
 */
private fun selectIfNotSelecting(selecting: Boolean, onSelect: (String) -> Unit, key: String) {
    if (!selecting) {
        onSelect(key)
    }
}

private fun invokeDelete(onDelete: (String) -> Unit, key: String) {
    onDelete(key)
}

/**
 * Without undo the notice is shown alone. With undo, the notice takes the remaining width and the
 * undo button sits at the end of the row.
 */
@Composable
private fun MemoryNotice(text: String, undoVisible: Boolean, onUndo: () -> Unit) {
    if (!undoVisible) {
        PanelNotice(text)
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            PanelNotice(text)
        }
        PanelTertiaryButton("撤销", onClick = onUndo)
    }
}

/**
 * Every bot gets a list in the result, even an empty one. Array entries that are not JSON objects
 * are skipped. The whole read runs on the IO dispatcher.
 */
private suspend fun readLocalSessions(
    ctx: Context,
    bots: List<LocalBot>
): Map<String, List<JSONObject>> = withContext(Dispatchers.IO) {
    val sessionsByBot = HashMap<String, List<JSONObject>>()
    for (bot in bots) {
        val list = ArrayList<JSONObject>()
        try {
            // BotHost.memoryList returns text that is parsed as a JSON array; a parse failure ends
            // this bot's read in the catch below.
            val array = JSONArray(BotHost.memoryList(ctx, bot.appid))
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index)
                if (item != null) {
                    list.add(item)
                }
            }
        } catch (e: Exception) {
            // A bot whose memory can't be read keeps what was collected so far.
        }
        sessionsByBot[bot.appid] = list
    }
    sessionsByBot
}

/**
 * Detail page for one appid. It reloads whenever the appid or the reload key changes, and offers
 * per-session delete with a 10-second undo, plus refresh and clear.
 */
@Composable
fun MemoryDetailContent(metrics: Metrics, appid: String, bottomInset: Dp = 0.dp) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val chatsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var chats by chatsState
    val noticeState = remember { mutableStateOf("") }
    val notice by noticeState
    // The reload key is a plain Int state; refresh, clear, delete and undo all bump it to re-run
    // the load below.
    val reloadKeyState = remember { mutableStateOf(0) }
    val reloadKey by reloadKeyState
    val undoableState = remember { mutableStateOf(false) } // 当前是否可撤销
    var undoable by undoableState
    val undoSeqState = remember { mutableIntStateOf(0) }   // 变化时重新开始撤销计时
    val undoSeq by undoSeqState
    // The same pattern as the list screen: each delete bumps the sequence number, restarting a
    // 10-second window, and 0 skips the timer.
    LaunchedEffect(undoSeq) { if (undoSeq > 0) { delay(10_000); undoable = false } } // 10 秒后不再可撤销
    // Loads on the IO dispatcher. A failed read gives an empty list rather than an error.
    LaunchedEffect(appid, reloadKey) { chats = withContext(Dispatchers.IO) { loadMemoryChats(context, appid) } }
    // A session without a count field adds 0.
    val countTotal = chats.sumOf { it.optInt("count") }
    // key 前缀约定：g=群、p=私聊
    val groups = chats.filter { it.optString("key").startsWith("g") }
    // Keys starting with neither prefix are in neither list, but they still count toward the total
    // and are listed in the sessions card.
    val privates = chats.filter { it.optString("key").startsWith("p") }

    PanelScreen(bottomInset) {
        // Keyed items; the notice animates in while its text is non-blank.
        item("notice") { PanelAnimatedNotice(notice.isNotBlank()) { noticeContent(scope, context, appid, noticeState, undoableState, reloadKeyState) } }
        item("groups") {
            PanelGroupCard {
                Text("群 openid（${groups.size}）", fontSize = PanelTokens.EntityTitleSize, fontWeight = FontWeight(550), color = PanelColors.onSurface)
                Text("记忆键就是 g + group_openid", fontSize = PanelTokens.EntitySubtitleSize, color = PanelColors.onSurfaceVariantSummary, modifier = Modifier.padding(top = PanelTokens.InfoValueGap))
                if (groups.isEmpty()) Text("还没有记录到群", fontSize = PanelTokens.EntitySubtitleSize, color = PanelColors.onSurfaceVariantSummary, modifier = Modifier.padding(top = PanelTokens.ContentGap))
                FlowRow(Modifier.padding(top = PanelTokens.ContentGap), horizontalArrangement = Arrangement.spacedBy(PanelTokens.ButtonGap), verticalArrangement = Arrangement.spacedBy(PanelTokens.ButtonGap)) {
                    groups.forEach { g ->
                        val openid = g.optString("key").removePrefix("g") // 去掉 g 前缀还原真实群 openid
                        // The chip shows the id only; its click does nothing.
                        PanelChip(openid, onClick = {})
                    }
                }
            }
        }
        // The sessions card holds the totals, every session row with its delete, and the refresh
        // and clear buttons.
        item("sessions") { PanelGroupCard {
            sessionsContent(countTotal, privates, groups, chatsState, scope, context, appid, noticeState, undoableState, undoSeqState, reloadKeyState)
        } }
    }
}

// The memory page's notice: the last result, with undo (MemoryRepo.undo) while it can be undone.
@Composable
private fun noticeContent(
    scope: CoroutineScope,
    context: Context,
    appid: String,
    notice: MutableState<String>,
    undoable: MutableState<Boolean>,
    refresh: MutableState<Int>,
) {
    // Undo here covers only this one appid. It bumps the reload key but not the undo sequence
    // number.
    MemoryNotice(notice.value, undoable.value) {
        scope.launch {
            notice.value = withContext(Dispatchers.IO) { undoMemory(context, appid) }.text
            undoable.value = false
            refresh.value += 1
        }
    }
}

// The memory page's sessions card: totals, one row per session with its delete, then refresh and
// clear.
@Composable
private fun ColumnScope.sessionsContent(
    total: Int,
    dms: List<JSONObject>,
    groups: List<JSONObject>,
    chatsState: MutableState<List<JSONObject>>,
    scope: CoroutineScope,
    context: Context,
    appid: String,
    notice: MutableState<String>,
    undoable: MutableState<Boolean>,
    undoSeq: MutableIntState,
    refresh: MutableState<Int>,
) {
    // Rows use the full list from state, while the type counts come from the filtered lists passed
    // in.
    val sessions = chatsState.value
    Text(
        text = "记忆（$total 条 / ${sessions.size} 个会话）",
        color = PanelColors.onSurface,
        fontSize = PanelTokens.EntityTitleSize,
        fontWeight = FontWeight(550)
    )
    Text(
        text = "私聊 ${dms.size} 个 · 群 ${groups.size} 个",
        modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
        color = PanelColors.onSurfaceVariantSummary,
        fontSize = PanelTokens.EntitySubtitleSize
    )
    HorizontalDivider(
        modifier = Modifier.padding(top = PanelTokens.ContentGap),
        thickness = PanelTokens.Divider,
        color = PanelColors.dividerLine
    )
    // The icon follows the key prefix: group keys get the forum icon, everything else the person
    // icon.
    sessions.forEachIndexed { index, item ->
        val key = item.optString("key")
        PanelEntityRow(
            icon = if (key.startsWith("g")) Icons.Filled.Forum else Icons.Filled.Person,
            title = "${item.optString("type")} · ${key.take(18)}",
            subtitle = "${item.optInt("count")} 条 · ${item.optString("last")}",
            divider = index != sessions.lastIndex,
            trailing = {
                PanelTertiaryButton(
                    text = "删",
                    onClick = {
                        scope.launch { deleteMemoryDetail(context, appid, key, notice, undoable, undoSeq, refresh) }
                    }
                )
            }
        )
    }
    PanelPillRow(
        modifier = Modifier.padding(top = PanelTokens.ButtonGap)
    ) {
        // Refresh reports the current totals and closes any open undo window.
        PanelSecondaryButton("刷新", onClick = { scope.launch { reloadMemoryDetail(context, appid, notice, undoable, refresh) } }, modifier = Modifier.weight(1f))
        // Clearing runs at once, with no confirmation. It also closes the undo window and offers
        // no undo of its own.
        PanelTertiaryButton(
            "清空该 bot",
            modifier = Modifier.weight(1f),
            onClick = {
                scope.launch { clearMemoryDetail(context, appid, notice, undoable, refresh) }
            }
        )
    }
}

/**
 * Blocking file and JSON work, so callers run it on the IO dispatcher. Non-object entries are
 * skipped.
 */
private fun loadMemoryChats(ctx: Context, appid: String): ArrayList<JSONObject> {
  val result = ArrayList<JSONObject>()
  try {
    val arr = JSONArray(BotHost.memoryList(ctx, appid))
    for (i in 0 until arr.length()) {
      val item = arr.optJSONObject(i)
      if (item != null) {
        result.add(item)
      }
    }
  } catch (_: Exception) {}
  return result
}

// What a reload reports: the sessions and entries now in the bot's memory.
private fun readMemory(ctx: Context, appid: String): MemoryRepo.Result {
    // Example: sessions with counts 2, 5 and a missing count give 3 sessions and 7 entries. ok is
    // always true, even when the read failed and the list is empty.
    val chats = loadMemoryChats(ctx, appid)
    return MemoryRepo.Result(ok = true, text = "共 ${chats.size} 个会话（${chats.sumOf { it.optInt("count") }} 条记忆）")
}

suspend fun reloadMemoryDetail(
    ctx: Context,
    appid: String,
    msg: MutableState<String>,
    undoable: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    // Reads the counts on the IO dispatcher. The tick bump then makes the page load the list
    // again.
    val r = withContext(Dispatchers.IO) { readMemory(ctx, appid) }
    msg.value = r.text
    undoable.value = false
    tick.value += 1
}

suspend fun clearMemoryDetail(
    ctx: Context,
    appid: String,
    msg: MutableState<String>,
    undoable: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    // The repository clear runs on the IO dispatcher, and its message replaces the notice.
    msg.value = withContext(Dispatchers.IO) { MemoryRepo.clear(ctx, appid).text }
    undoable.value = false
    tick.value += 1
}

suspend fun deleteMemoryDetail(
    ctx: Context,
    appid: String,
    key: String?,
    msg: MutableState<String>,
    undoable: MutableState<Boolean>,
    undoSeq: MutableIntState,
    tick: MutableState<Int>,
) {
    // The caller passes a key read with optString, which is never null.
    val r = withContext(Dispatchers.IO) { MemoryRepo.delete(ctx, appid, key!!) }
    msg.value = r.text
    // Undo is offered only if the repository says this delete can be undone.
    undoable.value = r.undo
    // Bumped even when the delete cannot be undone, which restarts the 10-second timer.
    undoSeq.intValue += 1
    tick.value += 1
}
