package com.dalralor.andbna.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.BotStore.llmApi
import com.dalralor.andbna.local.BotStore.llmKey
import com.dalralor.andbna.local.BotStore.llmModel
import com.dalralor.andbna.local.LocalBot
import com.dalralor.andbna.local.PersonaAssets
import com.dalralor.andbna.local.WordsStore
import com.dalralor.andbna.ui.component.BotSecretField
import com.dalralor.andbna.ui.component.LlmSourceFields
import com.dalralor.andbna.ui.component.PanelEllipsisField
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelSecondaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.component.PersonaPicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.SwitchPreference

/** 新增 bot：AppID、AppSecret、名字、人格、启用、模型来源；保存后回到列表。 */
@Composable
fun BotAddScreen(m: Metrics, onBack: () -> Unit, onSaved: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var appid by remember { mutableStateOf("") }
    val secret = remember { mutableStateOf("") }
    val persona = remember { mutableStateOf("") }
    val enabled = remember { mutableStateOf(true) }
    val name = remember { mutableStateOf("") }
    val inherit = remember { mutableStateOf(true) }
    val llmKey = remember { mutableStateOf("") }
    val llmApi = remember { mutableStateOf("") }
    val llmModel = remember { mutableStateOf("") }
    var personas by remember { mutableStateOf(emptyList<String>()) }
    var notice by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        personas = withContext(Dispatchers.IO) { listPersonas(ctx) }
        llmKey.value = withContext(Dispatchers.IO) { loadLlmKey(ctx) }
        llmApi.value = withContext(Dispatchers.IO) { loadLlmApi(ctx) }
        llmModel.value = withContext(Dispatchers.IO) { loadLlmModel(ctx) }
    }
    BackHandler { onBack() }

    val onDeletePersona: (String) -> Unit = { p ->
        scope.launch {
            val r = withContext(Dispatchers.IO) { PersonaAssets.removePersona(ctx, p) }
            notice = r.message
            if (r.ok) {
                persona.value = ""
                personas = withContext(Dispatchers.IO) { listPersonas(ctx) }
            }
        }
    }
    val onSave: () -> Unit = {
        val id = appid.trim()
        saving = true
        scope.launch {
            withContext(Dispatchers.IO) {
                BotSaver(ctx, id, secret, persona, enabled, name, inherit, llmKey, llmApi, llmModel).save()
            }
            onSaved(id)
            onBack()
        }
    }

    BotFormPage(m, "添加 Bot", "填好 AppID 与 AppSecret 即可", onBack) {
        if (notice.isNotBlank()) PanelNotice(notice)
        SectionCard(m, title = "账号") {
            PanelEllipsisField(appid, { appid = it }, hint = "机器人的 AppID", contentDescription = "AppID", label = "AppID")
            BotSecretField(secret.value, { secret.value = it }, hint = "机器人的 AppSecret")
            PanelEllipsisField(name.value, { name.value = it }, hint = "不填就显示 AppID", contentDescription = "名字", label = "名字")
            SwitchPreference(title = "启用", checked = enabled.value, onCheckedChange = { enabled.value = it }, insideMargin = PanelTokens.PrefInside)
        }
        SectionCard(m, title = "人格与模型") {
            PersonaPicker(personas, persona.value, { persona.value = it }, onDeletePersona)
            LlmSourceFields(inherit.value, { inherit.value = it }, llmKey.value, { llmKey.value = it },
                llmApi.value, { llmApi.value = it }, llmModel.value, { llmModel.value = it })
        }
        PanelPrimaryButton("保存", Modifier.fillMaxWidth(), enabled = appid.isNotBlank() && !saving, onClick = onSave)
    }
}

/**
 * 编辑 bot：账号、人格、模型来源，外加称呼、问候开关、发到哪里（主人 / 群）与问候时段。
 * 人格或时段变了，保存时重启这个 bot。
 */
@Composable
fun BotEditScreen(m: Metrics, appid: String, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var bot by remember { mutableStateOf<LocalBot?>(null) }
    val secret = remember { mutableStateOf("") }
    val persona = remember { mutableStateOf("") }
    val enabled = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val inherit = remember { mutableStateOf(true) }
    val llmKey = remember { mutableStateOf("") }
    val llmApi = remember { mutableStateOf("") }
    val llmModel = remember { mutableStateOf("") }
    val aliasMaster = remember { mutableStateOf("") }
    val aliasOthers = remember { mutableStateOf("") }
    val greetOn = remember { mutableStateOf(true) }
    val greetOwner = remember { mutableStateOf(true) }
    val greetGroups = remember { mutableStateOf(true) }
    val preset = remember { mutableStateOf(false) }
    val slotsBaseline = remember { mutableStateOf(emptyList<GreetSlot>()) }
    var slots by remember { mutableStateOf(emptyList<GreetSlot>()) }
    val owner = remember { mutableStateOf("") }
    val groups = remember { mutableStateOf(emptyList<String>()) }
    val idMsg = remember { mutableStateOf("") }
    var personas by remember { mutableStateOf(emptyList<String>()) }
    var presetSlots by remember { mutableStateOf(emptyList<PresetSlot>()) }
    var notice by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    LaunchedEffect(appid) {
        val b = withContext(Dispatchers.IO) { findLocalBot(ctx, appid) }
        bot = b
        if (b != null) {
            persona.value = b.persona
            enabled.value = b.enabled
            name.value = b.name
            inherit.value = b.useGlobalLlm
        }
        val w = withContext(Dispatchers.IO) { loadBotWords(ctx, appid) }
        aliasMaster.value = w.master
        aliasOthers.value = w.others
        greetOn.value = w.enabled
        greetOwner.value = w.ownerTarget
        greetGroups.value = w.groupsTarget
        preset.value = w.preset
        slots = w.slots.map { GreetSlot(it.name, it.at, it.windowMin.toString(), it.lines, !it.disabled) }
        slotsBaseline.value = slots
        personas = withContext(Dispatchers.IO) { listPersonas(ctx) }
        llmKey.value = withContext(Dispatchers.IO) { loadLlmKey(ctx) }
        llmApi.value = withContext(Dispatchers.IO) { loadLlmApi(ctx) }
        llmModel.value = withContext(Dispatchers.IO) { loadLlmModel(ctx) }
        collectBotIds(ctx, appid, owner, groups, idMsg)
    }
    // 人格自带的问候（时段 + 文案）跟着表单里选的人格走
    LaunchedEffect(bot, persona.value) {
        val raw = withContext(Dispatchers.IO) { fixedRawGreetings(bot?.copy(persona = persona.value)) }
        presetSlots = parsePresetSlots(raw)
    }
    BackHandler { onDone() }

    val onDeletePersona: (String) -> Unit = { p ->
        scope.launch {
            val r = withContext(Dispatchers.IO) { PersonaAssets.removePersona(ctx, p) }
            notice = r.message
            if (r.ok) {
                persona.value = ""
                personas = withContext(Dispatchers.IO) { listPersonas(ctx) }
            }
        }
    }
    val onSave: () -> Unit = {
        val normalized = normalizeSlots(slots)
        saving = true
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                saveBotEdits(ctx, appid, normalized, secret, persona, enabled, name, inherit, llmKey, llmApi, llmModel,
                    aliasMaster, aliasOthers, greetOn, greetOwner, greetGroups, preset, slotsBaseline)
            }
            if (r.slotChanged) slotsBaseline.value = normalized
            secret.value = ""
            notice = listOf("已保存", r.note, r.wordsErr).filter { it.isNotBlank() }.joinToString(" · ")
            saving = false
        }
    }

    BotFormPage(m, bot?.title ?: appid, "AppID $appid", onDone) {
        if (notice.isNotBlank()) PanelNotice(notice)
        SectionCard(m, title = "账号") {
            BotSecretField(secret.value, { secret.value = it }, hint = "留空则不改")
            PanelEllipsisField(name.value, { name.value = it }, hint = "不填就显示 AppID", contentDescription = "名字", label = "名字")
            SwitchPreference(title = "启用", checked = enabled.value, onCheckedChange = { enabled.value = it }, insideMargin = PanelTokens.PrefInside)
        }
        SectionCard(m, title = "人格与模型") {
            PersonaPicker(personas, persona.value, { persona.value = it }, onDeletePersona)
            LlmSourceFields(inherit.value, { inherit.value = it }, llmKey.value, { llmKey.value = it },
                llmApi.value, { llmApi.value = it }, llmModel.value, { llmModel.value = it })
        }
        SectionCard(m, title = "称呼") {
            PanelEllipsisField(aliasMaster.value, { aliasMaster.value = it }, hint = "对主人怎么称呼", contentDescription = "称呼主人", label = "称呼主人")
            PanelEllipsisField(aliasOthers.value, { aliasOthers.value = it }, hint = "对其他人怎么称呼", contentDescription = "称呼其他人", label = "称呼其他人")
        }
        SectionCard(m, title = "定时问候") {
            SwitchPreference(title = "定时问候", checked = greetOn.value, onCheckedChange = { greetOn.value = it }, insideMargin = PanelTokens.PrefInside)
            SwitchPreference(title = "发给主人", summary = owner.value.ifBlank { idMsg.value }.takeIf { it.isNotBlank() }, checked = greetOwner.value,
                onCheckedChange = { greetOwner.value = it }, insideMargin = PanelTokens.PrefInside)
            SwitchPreference(title = "发到群", summary = groups.value.joinToString("、").ifBlank { idMsg.value }.takeIf { it.isNotBlank() }, checked = greetGroups.value,
                onCheckedChange = { greetGroups.value = it }, insideMargin = PanelTokens.PrefInside)
            if (presetSlots.isNotEmpty() || preset.value) {
                SwitchPreference(title = "用人格自带的问候", summary = "文案由人格提供，这里只改时间", checked = preset.value,
                    onCheckedChange = { on ->
                        preset.value = on
                        slots = if (on) presetSlots.map { GreetSlot(it.name, it.at, it.windowMin.toString(), emptyList()) } else emptyList()
                    }, insideMargin = PanelTokens.PrefInside)
            }
        }
        slots.forEachIndexed { i, s ->
            val update: (GreetSlot) -> Unit = { n -> slots = slots.toMutableList().also { it[i] = n } }
            SectionCard(m, title = "时段 ${i + 1}") {
                PanelEllipsisField(s.name, { update(s.copy(name = it)) }, hint = "早安", contentDescription = "名称", label = "名称")
                Row {
                    PanelEllipsisField(s.at, { update(s.copy(at = it)) }, hint = "08:00", modifier = Modifier.weight(1f),
                        contentDescription = "时间", label = "时间")
                    PanelEllipsisField(s.windowMin, { update(s.copy(windowMin = it)) }, hint = "30", modifier = Modifier.weight(1f).padding(start = 8.dp),
                        contentDescription = "窗口（分钟）", label = "窗口（分钟）")
                }
                SwitchPreference(title = "启用这个时段", checked = s.on, onCheckedChange = { update(s.copy(on = it)) }, insideMargin = PanelTokens.PrefInside)
                if (preset.value) {
                    val lines = presetSlots.firstOrNull { it.name == s.name }?.lines.orEmpty()
                    Text(lines.joinToString("\n").ifBlank { "（人格没给这个时段的文案）" }, color = PanelColors.onSurfaceVariantSummary, fontSize = 14.sp)
                } else {
                    PanelEllipsisField(s.lines.joinToString("\n"), { update(s.copy(lines = it.split("\n"))) }, hint = "每行一句，随机挑一句发",
                        singleLine = false, contentDescription = "问候语", label = "问候语")
                }
                PanelSecondaryButton("删除这个时段", Modifier.fillMaxWidth(), destructive = true) {
                    slots = slots.filterIndexed { j, _ -> j != i }
                }
            }
        }
        PanelPillRow {
            PanelSecondaryButton("添加时段", Modifier.weight(1f)) { slots = slots + GreetSlot("", "", "30", emptyList()) }
            PanelPrimaryButton("保存", Modifier.weight(1f), enabled = bot != null && !saving, onClick = onSave)
        }
    }
}

/** 两个表单页共用的壳：顶栏（返回图标随 UI 模式）+ 可滚动的内容列。 */
@Composable
private fun BotFormPage(m: Metrics, title: String, subtitle: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Scaffold(
        topBar = {
            SmallTopAppBar(
                title = title,
                subtitle = subtitle,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        if (LocalUiMode.current == UiMode.Material) ComposableSingletonsBotAddScreen.materialBackIcon()
                        else ComposableSingletonsBotAddScreen.miuixBackIcon()
                    }
                },
            )
        },
        containerColor = PanelColors.surface,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())) {
            PageColumn(m) { content() }
        }
    }
}

/** 存盘前整理：丢掉没时间的时段，名称缺省取时间，窗口按 [GreetSlot.toWordsSlot] 的规则，去掉空行。 */
private fun normalizeSlots(slots: List<GreetSlot>): List<GreetSlot> = slots
    .filter { it.at.isNotBlank() }
    .map { s ->
        s.copy(
            name = s.name.trim().ifEmpty { s.at.trim() },
            at = s.at.trim(),
            windowMin = s.toWordsSlot().windowMin.toString(),
            lines = s.lines.map { it.trim() }.filter { it.isNotEmpty() },
        )
    }

/** presetGreetings 的 JSON（未知人格为 null）→ 时段列表。 */
private fun parsePresetSlots(raw: String): List<PresetSlot> = runCatching {
    val arr = JSONArray(raw)
    (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
        val lines = o.optJSONArray("lines") ?: JSONArray()
        PresetSlot(o.optString("name"), o.optString("at"), o.optInt("window_min", 30),
            (0 until lines.length()).map { lines.optString(it) })
    }
}.getOrDefault(emptyList())

