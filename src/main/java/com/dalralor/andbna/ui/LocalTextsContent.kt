package com.dalralor.andbna.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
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
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.ui.component.PanelConfirmDialog
import com.dalralor.andbna.ui.component.PanelScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// 本地聊天记录内容：列出每个 bot 的 session 列表，支持按发件人筛选、搜索与多选删除。

private const val TAG = "LocalTexts"

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun LocalTextsContent(
  metrics: Metrics,
  bottomInset: Dp = 0.dp,
  onOpen: (sessionId: String) -> Unit = {},
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // bot 列表只在首次进入时于 IO 线程加载一次
  var bots by remember { mutableStateOf<List<LocalBot>>(emptyList()) }
  LaunchedEffect(Unit) { bots = withContext(Dispatchers.IO) { loadBots(context) } }
  var sessions by remember { mutableStateOf<Map<String, List<JSONObject>>>(emptyMap()) }
  var query by remember { mutableStateOf("") }
  var refreshTick by remember { mutableIntStateOf(0) }
  // 发件人过滤：选中后只显示含该发件人的 session。
  var filter by remember { mutableStateOf("") }
  // 多选状态：长按条目进入，逐条选中后批量删除。
  var selectedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
  var showDeleteDialog by remember { mutableStateOf(false) }
  var isRefreshing by remember { mutableStateOf(false) }
  // 本次删除的快照，仅在内存中保留 10 秒的撤销窗口。
  var undoable by remember { mutableStateOf(false) }
  var lastDeleted by remember { mutableStateOf<List<String>>(emptyList()) }
  // 每次删除自增；LaunchedEffect 以此为 key 在 10 秒后关闭撤销窗口。
  var undoSeq by remember { mutableIntStateOf(0) }
  val selecting = selectedIds.isNotEmpty()
  // Each delete bumps undoSeq, which cancels the running delay and starts a fresh one, so the
  // window always ends 10 seconds after the latest delete. The > 0 check keeps the first
  // composition from starting a timer.
  LaunchedEffect(undoSeq) {
    if (undoSeq > 0) {
      delay(10_000)
      undoable = false
    }
  }

  val materialLocal = LocalUiMode.current == UiMode.Material
  // Bots load asynchronously, so keying on bots.size makes sessions reread once they arrive (size
  // goes from 0 to n). refreshTick forces a reread after delete or undo.
  LaunchedEffect(refreshTick, bots.size) {
    sessions = readLocalSessions(context, bots)
  }
  // 多选时隐藏底栏，离开页面时恢复。
  val bottomBarVisible = LocalBottomBarVisible.current
  LaunchedEffect(selecting) { bottomBarVisible.value = !selecting }
  // Restores the bar even if the page is left while still selecting.
  DisposableEffect(Unit) { onDispose { bottomBarVisible.value = true } }
  val allSessions = sessions.values.flatten()
  val botNum = bots.count { it.enabled }
  // Sessions without a count add 0.
  val msgCount = allSessions.sumOf { it.optInt("count") }
  // 发件人清单：跨 session 汇总 who 数组并计数，按频次降序排。
  val senders =
    remember(allSessions) {
      // A missing who array counts as empty and blank names are skipped. Example: who ["A","B"]
      // and ["A"] gives A 2, then B 1.
      allSessions
        .flatMap { s -> (0 until (s.optJSONArray("who") ?: JSONArray()).length()).map { s.optJSONArray("who")!!.optString(it) } }
        .filter { it.isNotBlank() }
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedByDescending { it.value }
    }

  fun exitSelect() {
    selectedIds = emptySet()
  }

  fun refreshMemory() {
    // Reloads bots and sessions directly instead of waiting for the keyed effect, and hides any
    // pending undo.
    isRefreshing = true
    scope.launch {
      bots = withContext(Dispatchers.IO) { loadBots(context) }
      sessions = readLocalSessions(context, bots)
      query = ""
      undoable = false
      isRefreshing = false
    }
  }

  fun deleteSelected() {
    // Copy the selection before clearing it. lastDeleted holds only this batch, so an earlier
    // delete can no longer be undone once a new one happens.
    val snapshot = selectedIds.toList()
    val botIds = bots.map { it.id }
    selectedIds = emptySet()
    undoable = true
    lastDeleted = snapshot
    undoSeq += 1
    scope.launch {
      withContext(Dispatchers.IO) {
        com.dalralor.andbna.local.LocalTextsHelper.deleteSessions(context, snapshot, botIds)
      }
      // Bump only after the IO work finishes, so the reread sees the files already changed.
      refreshTick += 1
    }
  }

  // Back only leaves selection mode. Otherwise it passes through.
  BackHandler(enabled = selecting) { exitSelect() }

  PanelScreen(
    bottomInset = bottomInset,
    refreshing = isRefreshing,
    // 多选模式下不允许下拉刷新
    onRefresh = if (selecting) null else ({ refreshMemory() }),
    actions =
      if (selecting) {
        {
          // Selects every session, including ones hidden by the current filter or query. Empty ids
          // are dropped.
          TextButton(onClick = { selectedIds = sessions.values.flatten().map { it.optString("session_id") }.filter { it.isNotEmpty() }.toSet() }) { Text("全选") }
          TextButton(onClick = { showDeleteDialog = true }) { Text("删除 ${selectedIds.size}", color = MaterialTheme.colorScheme.error) }
        }
      } else {
        null
      },
  ) {
    item {
      Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Text("本地记忆", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Forest)
        Text("$botNum bot · $msgCount msgs", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline, fontWeight = FontWeight.Light)
      }
    }
    // 搜索框：提交时只收起键盘，保留当前查询。
    item {
      val focusManager = LocalFocusManager.current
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
          // The count on this chip is the total number of sessions, not the filtered number.
          FilterChip(
            selected = filter.isEmpty(),
            onClick = { filter = "" },
            label = { Text("全部 ${allSessions.size}") },
          )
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
    // 删除后 10 秒内可撤销
    if (undoable) {
      item {
        TextButton(
          onClick = {
            val restore = lastDeleted
            val botIds = bots.map { it.id }
            undoable = false
            scope.launch {
              withContext(Dispatchers.IO) {
                com.dalralor.andbna.local.LocalTextsHelper.restoreSessions(context, restore, botIds)
              }
              refreshTick += 1
            }
          },
        ) { Text("撤销删除") }
      }
    }

    val trimmed = query.trim()
    val filtered =
      allSessions.filter { s ->
        val who = s.optJSONArray("who") ?: JSONArray()
        (filter.isEmpty() || (0 until who.length()).any { who.optString(it) == filter }) &&
          (trimmed.length < 2 || s.optString("title").contains(trimmed, ignoreCase = true) || s.optString("summary").contains(trimmed, ignoreCase = true))
      }
    // Chosen by query length alone, so an empty result under a sender filter still shows the
    // prompt for an empty query.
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
    items(filtered) { s ->
      val sid = s.optString("session_id")
      SessionCard(
        s = s,
        contentDescription = if (sid in selectedIds) "取消选择" else "选择",
        onOpen = {
          if (selecting) {
            // Removing the last selected id empties the set, which ends selection mode and brings
            // back the bottom bar.
            selectedIds = if (sid in selectedIds) selectedIds - sid else selectedIds + sid
          } else {
            onOpen(sid)
          }
        },
        // 长按条目进入多选并切换该条的选中状态
        onLongOpen = { selectedIds = if (sid in selectedIds) selectedIds - sid else selectedIds + sid },
        selected = sid in selectedIds,
        materialLocal = materialLocal,
        nameColor = Forest,
        headerColor = MaterialTheme.colorScheme.primary,
        highlightQuery = query.takeIf { it.isNotBlank() },
      )
    }
  }

  PanelConfirmDialog(
    show = showDeleteDialog,
    title = "删除所选记忆",
    body = "将删除 ${selectedIds.size} 段记忆，10 秒内可撤销。",
    confirmLabel = "删除 ${selectedIds.size} 段",
    onConfirm = {
      showDeleteDialog = false
      deleteSelected()
    },
    onDismiss = { showDeleteDialog = false },
  )
}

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
  // Keeps the first 16 characters of started_at. Shorter values are shown whole.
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
        // With no who array there is no sender line.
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
        // highlightQuery arrives untrimmed; it is trimmed here and needs the same 2-character
        // minimum as the list filter.
        val kw = highlightQuery?.trim()?.takeIf { it.length >= 2 }
        // indexOf is case-sensitive, but the list filter ignores case, so a card matched only by
        // case, or only by its title, falls through to the plain 40-character preview.
        val pos = kw?.let { clean.indexOf(it) }
        if (clean.isNotBlank() && kw != null && pos != null && pos >= 0) {
          // Only the text before from is dropped: lt merely splits the tail into two spans styled
          // alike, so everything after the keyword still shows. Example: pos 12, keyword length 2
          // gives from 7 and lt 19, and characters 7 to the end are shown.
          val from = (pos - 5).coerceAtLeast(0)
          val lt = (pos + kw.length + 5).coerceAtMost(clean.length)
          val hl = AnnotatedString.Builder().run {
            val pre = clean.substring(from, pos)
            pushStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface))
            append(pre)
            pop()
            pushStyle(SpanStyle(color = nameColor ?: FilledChipGreen, fontWeight = FontWeight.Medium))
            // Appending kw matches the source text exactly, since indexOf found an exact match at
            // pos.
            append(kw)
            pop()
            pushStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface))
            append(clean.substring(pos + kw.length, lt))
            pop()
            if (lt < clean.length) {
              pushStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface))
              append(clean.substring(lt, clean.length))
              pop()
            }
            toAnnotatedString()
          }
          Text(hl, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp), lineHeight = 15.sp)
        } else if (clean.isNotBlank()) {
          // Without a highlight, the preview is the first 40 characters.
          Text(clean.take(40), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(top = 4.dp), lineHeight = 15.sp)
        }
      }
    }
  }
}
