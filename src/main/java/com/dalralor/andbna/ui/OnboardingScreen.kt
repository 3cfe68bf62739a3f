/*
 * Runs a five-step first-launch guide in Compose: a welcome page, a choice of keep-alive run mode,
 * a live permission probe, an LLM endpoint form and a summary, after which the caller's onFinish
 * runs. OnboardingScreen owns the state shared across steps: the step index, the chosen RunMode,
 * the latest ProbeResult, the detecting flag, the notification permission state and the model
 * form. StepBody passes that state down to the per-step composables, which report back only
 * through callbacks. Probe work goes through detect, requestShizuku and grantWhitelist, which
 * share the detecting flag as a guard and run the blocking checks on the IO dispatcher. The model
 * form is written to BotStore only when the next button leaves step 3.
 */
package com.dalralor.andbna.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.dalralor.andbna.local.BotStore
import com.dalralor.andbna.local.ModeStore
import com.dalralor.andbna.local.RootHost
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.local.ShizukuResult
import com.dalralor.andbna.local.ShizukuShell
import com.dalralor.andbna.local.ShizukuState
import com.dalralor.andbna.ui.component.PanelChoiceRow
import com.dalralor.andbna.ui.component.PanelDefaultPillButton
import com.dalralor.andbna.ui.component.PanelEllipsisField
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelPillRow
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelSecondaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.component.fetchModels
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Text

// 通知权限说明文案（Android 13+ 需 POST_NOTIFICATIONS）。
private const val NOTIF_STATEMENT =
    "通知只用来显示「bot 运行中」状态，方便你确认服务还在跑；关掉不影响 bot 工作，可在系统设置里随时改。"

// 引导总步数。
private const val STEPS = 5

/**
 * One title per step, indexed by the step value 0..4, so OnboardHeader needs the step to stay in
 * that range; the list size matches STEPS.
 */
private val STEP_TITLES = listOf("欢迎", "保活方式", "权限检测", "模型配置", "完成")

// 欢迎页要点。
internal val WELCOME_POINTS = listOf(
    "QQ 机器人跑在本机" to "Python 运行时打包在 App 内，不依赖模块，也不用开电脑",
    "不收集任何数据" to "聊天与凭据只存在本机，App 不上报任何内容",
    "多个 bot 一起挂" to "人格、记忆、定时消息按 bot 各自独立",
)

/**
 * Reports whether the app may post notifications, from a single permission check with no
 * prompting; the caller decides whether to ask.
 */
private fun readNotifState(ctx: Context): NotifState {
    // API levels below 33 have no runtime notification grant, so the system is not asked and
    // NOT_NEEDED is returned.
    if (Build.VERSION.SDK_INT < 33) return NotifState.NOT_NEEDED
    return if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED
    ) {
        NotifState.GRANTED
    } else {
        NotifState.DENIED
    }
}

// 打开本应用的通知设置；打不开时退回应用详情页。
private fun openNotifSettings(ctx: Context) {
    // Prefers the per-app notification settings screen. NEW_TASK is added because the context is
    // only known to be a Context, and starting an activity from a non-Activity context requires
    // that flag.
    val direct = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching turns a failed launch, such as no activity handling the action, into ok = false
    // instead of a crash.
    val ok = runCatching { ctx.startActivity(direct) }.isSuccess
    // Falls back to the app details page; if that launch also fails, the failure is swallowed and
    // nothing opens.
    if (!ok) {
        runCatching {
            ctx.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${ctx.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

/** 通知权限状态；低于 Android 13 不需要运行时授权。 */
private enum class NotifState(val label: String) {
    /**
     * The label is the status text shown under the "通知权限" title in NotifPermCard, coloured by the
     * state.
     */
    GRANTED("已允许"),
    DENIED("未允许"),
    NOT_NEEDED("无需授权"),
}

/** 引导页用到的图标。 */
private object OnboardIcons {
    /**
     * The pass, fail and unknown icons serve as the three state badges in the probe card, the
     * notification card and DoneStep's summary rows, so the same state looks the same everywhere.
     */
    val welcome: ImageVector = Icons.Rounded.SmartToy
    val keepAlive: ImageVector = Icons.Rounded.BatteryChargingFull
    val probe: ImageVector = Icons.Rounded.VerifiedUser
    val pass: ImageVector = Icons.Rounded.CheckCircle
    val fail: ImageVector = Icons.Rounded.Cancel
    val unknown: ImageVector = Icons.AutoMirrored.Rounded.HelpOutline
    val expand: ImageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight
    val model: ImageVector = Icons.Rounded.Psychology
    val done: ImageVector = Icons.Rounded.TaskAlt
}

/** 第 ④ 步的表单：接口、Key、主模型，以 BotStore 里已存的为初值；点「下一步」时 save 落盘。 */
private class ModelStepVm(ctx: Context) {
    /**
     * Each field is Compose state, so typing in ModelStep recomposes the form. The initial values
     * come from the three loaders, called once when the object is built; OnboardingScreen
     * remembers it, so this happens once per screen.
     */
    var api by mutableStateOf(LlmApiLoader(ctx)())
    var key by mutableStateOf(LlmKeyLoader(ctx)())
    var model by mutableStateOf(LlmModelLoader(ctx)())
    /**
     * models and reading are backed by separate MutableState objects, so the same instances can be
     * handed to fetchModels, which writes the list and the busy flag directly. The delegated
     * properties read the same values.
     */
    private val modelsState = mutableStateOf(emptyList<String>())
    var models by modelsState
    private val readingState = mutableStateOf(false)
    var reading by readingState
    /**
     * Filled by fetchModels on failure and read by read() to build msg; it has no public accessor.
     */
    private val readError = mutableStateOf<String?>(null)
    var msg by mutableStateOf("")
    /**
     * Starts true when a non-blank key is already stored. DoneStep then reports the model as
     * configured even if this step is skipped; save recomputes the flag.
     */
    var configured by mutableStateOf(key.isNotBlank())

    /** 读取接口的模型清单（GET {api}/models）。 */
    fun read(scope: CoroutineScope) {
        // reading is set before the coroutine starts, so the read button disables on the same
        // frame as the click. msg is cleared so an old outcome is not shown while loading.
        reading = true
        msg = ""
        scope.launch {
            // Runs inside the launched coroutine with the current api and key values; the list and
            // busy flag it updates are the ones ModelStep reads.
            fetchModels(api, key, readingState, modelsState, readError)
            // Built after fetchModels returns, from whatever readError and models hold then. For
            // example, three model ids and no error give "读到 3 个模型，点一个即可选用".
            msg = readError.value?.let { "读取失败：$it" } ?: "读到 ${models.size} 个模型，点一个即可选用"
        }
    }

    /** 写进 BotStore 的 llm_* 设置，并重写 llm.json。 */
    fun save(ctx: Context) {
        // The assignments go through BotStore's Context extension properties, so the with block is
        // needed to bring them into scope.
        with(BotStore) {
            ctx.llmApi = api
            ctx.llmKey = key
            ctx.llmModel = model
        }
        // Runs after the three settings are written, so llm.json is regenerated from the values
        // just saved.
        BotStore.writeLlmJson(ctx)
        // A blank key counts as not configured even after saving, whatever api and model hold.
        configured = key.isNotBlank()
    }
}

/**
 * Keeps all cross-step state here so it survives moving between steps, while the AnimatedContent
 * body renders only the current step. onFinish serves both the header's skip link and the final
 * next button.
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val metrics = rememberMetrics()

    // Step index 0..4. Only the back and next buttons and ModelStep's skip callback change it.
    val step = remember { mutableIntStateOf(0) }
    // Uses the saved mode if one exists, otherwise ModeStore.initial. The probe checks this value,
    // and for ADB it can differ from what is persisted.
    val mode = remember { mutableStateOf(ModeStore.get(context) ?: ModeStore.initial(context)) }
    // 初始为空的检测结果，检测完成后更新；detecting 表示检测进行中。
    val probe = remember { mutableStateOf(ProbeResult()) }
    // The notice above the mode list on step 1: set when ADB is picked, cleared when another mode
    // is picked.
    val modeNotice = remember { mutableStateOf("") }
    // Shared busy flag for detect and grantWhitelist. While it is true they return at once and the
    // probe buttons are disabled, so only one probe or whitelist write runs at a time from these
    // entry points.
    val detecting = remember { mutableStateOf(false) }
    // Remembered without keys, so the typed values and the fetched model list survive moving back
    // and forth between steps.
    val modelVm = remember { ModelStepVm(context) }
    // 进入页即读一次系统授权态；onResume 时回读，从系统设置返回能看到变化。
    val notifState = remember { mutableStateOf(readNotifState(context)) }
    // Rereads the permission on every resume, so returning from the system notification settings
    // shows the new state. Nothing needs undoing on pause, hence the empty onPauseOrDispose.
    LifecycleResumeEffect(Unit) {
        notifState.value = readNotifState(context)
        onPauseOrDispose {}
    }
    // 是否已向系统弹过通知权限框。
    val notifRequested = remember { mutableStateOf(false) }
    // After the system dialog returns once, notifRequested is set to true and nothing in this file
    // resets it. NotifPermCard then hides the ask button and shows the fuller statement.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notifRequested.value = true
        notifState.value = if (granted) NotifState.GRANTED else NotifState.DENIED
    }
    // 处于权限检测步（step 2）时检测一次；step 或 mode 变化时重新判断。
    LaunchedEffect(step.intValue, mode.value) {
        // Detection starts on its own only on step 2; there the re-check button reruns it. A mode
        // set by the Shizuku request re-keys this effect, whose detect the guard then skips.
        if (step.intValue == 2) detect(scope, detecting, probe, context, mode)
    }

    val bg = PanelColors.surface

    // The top and bottom bars read step themselves, so the header progress and the button labels
    // change with the step while the body animates.
    Scaffold(
        topBar = { onboardHeaderContent(onFinish, step) },
        bottomBar = { OnboardingButtonRow(step, context, modelVm, onFinish) },
        containerColor = bg,
    ) { inner ->
        AnimatedContent(
            targetState = step.intValue,
            transitionSpec = { onboardStepTransition() },
            modifier = Modifier
                .fillMaxSize()
                .padding(inner),
            label = "onboard-step"
        ) { targetStep ->
            StepBody(
                targetStep, mode, modeNotice, probe, detecting, notifState, notifRequested, step,
                context, scope, notifLauncher, metrics, modelVm,
            )
        }
    }
}

/**
 * Runs the probe for the current mode off the main thread. The guard drops a call while another
 * probe or whitelist write is running; otherwise a "正在检测…" placeholder appears at once and is
 * replaced by the real result.
 */
private fun detect(
    scope: CoroutineScope,
    detecting: MutableState<Boolean>,
    probe: MutableState<ProbeResult>,
    ctx: Context,
    mode: MutableState<RunMode>,
) {
    if (detecting.value) return
    // Set before launching, so a second tap in the same frame already hits the guard.
    detecting.value = true
    probe.value = ProbeResult(ProbeState.NOT_TESTED, "正在检测…")
    scope.launch {
        // withContext keeps the blocking probe off the main thread; probeAdb alone may sleep up to
        // 4 s. The assignment resumes on the scope's dispatcher.
        probe.value = withContext(Dispatchers.IO) { detectProbe(ctx, mode) }
        // Cleared only after the result is stored, so the buttons re-enable together with the new
        // conclusion.
        detecting.value = false
    }
}

/**
 * 点「申请 Shizuku 授权」：先给一句提示，结果异步回来后由 requestShizukuResult 处理。
 */
private fun requestShizuku(
    ctx: Context,
    detecting: MutableState<Boolean>,
    probe: MutableState<ProbeResult>,
    mode: MutableState<RunMode>,
    scope: CoroutineScope,
) {
    // Unlike detect, this does not set detecting. It only refuses to start while a probe or
    // whitelist write is running, and the placeholder below stays until the callback replaces it.
    if (detecting.value) return
    probe.value = ProbeResult(
        ProbeState.NOT_TESTED,
        "正在申请 Shizuku 授权…",
        hint = "弹出的确认框点「允许」，结果回来会自动重新检测。",
    )
    // The callback receives the outcome later; all further handling, success or failure, happens
    // in requestShizukuResult.
    ShizukuShell.switchToAdb(ctx) { result ->
        requestShizukuResult(mode, scope, detecting, probe, ctx, result)
    }
}

/**
 * 处理申请结果：成功就切到 ADB 模式并重新检测；失败就给出原因、详情和修法。
 */
private fun requestShizukuResult(
    mode: MutableState<RunMode>,
    scope: CoroutineScope,
    detecting: MutableState<Boolean>,
    probe: MutableState<ProbeResult>,
    ctx: Context,
    result: ShizukuResult,
) {
    // On success, the mode switch and a fresh probe happen together, so the card goes from the
    // request placeholder to the ADB probe's placeholder and then its result.
    if (result.ok) {
        mode.value = RunMode.ADB
        detect(scope, detecting, probe, ctx, mode)
    } else {
        // On failure, the current Shizuku state is read again so the detail line shows it next to
        // the request's own text. The hint from the result is followed by a pointer to the retry
        // button and to the adb command card.
        val state = ShizukuShell.state()
        probe.value = ProbeResult(
            ProbeState.FAIL,
            "没进 ADB 模式：${result.auth.text}",
            detail = "${result.text}；state=${state.name}",
            hint = "${result.hint}。弄好以后回来点「申请 Shizuku 授权」；下面「用电脑 adb」那栏的命令可以直接复制。",
        )
    }
}

// Runs the probe for the currently selected run mode, read when the probe runs, so a selection
// changed meanwhile is used.
private fun detectProbe(ctx: Context, mode: MutableState<RunMode>): ProbeResult =
    runProbe(ctx, mode.value)

// Whitelists this app through the shell that matches the selected run mode.
private fun grantWhitelistWrite(ctx: Context, mode: MutableState<RunMode>): Any {
    val packageName = ctx.packageName
    // Either shell call's return value is passed back as Any; grantWhitelist ignores it and judges
    // success by the probe that follows.
    return when (mode.value) {
        RunMode.ROOT -> RootHost.whitelist(packageName)
        RunMode.ADB -> ShizukuShell.whitelist(packageName)
        // NORMAL writes nothing; ProbeStep hides the whitelist button in that mode.
        RunMode.NORMAL -> Unit
    }
}

/**
 * 写入电池白名单，完成后重新检测。
 */
private fun grantWhitelist(
    scope: CoroutineScope,
    detecting: MutableState<Boolean>,
    probe: MutableState<ProbeResult>,
    ctx: Context,
    mode: MutableState<RunMode>,
) {
    // Same guard as detect, so a write cannot overlap a running probe.
    if (detecting.value) return
    detecting.value = true
    // The placeholder replaces the old conclusion while the write runs.
    probe.value = ProbeResult(ProbeState.NOT_TESTED, "正在写入电池白名单…")
    scope.launch {
        // The whitelist write is a blocking shell call, so it runs on IO.
        withContext(Dispatchers.IO) { grantWhitelistWrite(ctx, mode) }
        // detecting must be false again before detect is called. Otherwise detect's guard would
        // return and the card would keep showing the "正在写入" placeholder.
        detecting.value = false
        // The fresh probe decides whether the write took effect; its result replaces the
        // placeholder.
        detect(scope, detecting, probe, ctx, mode)
    }
}

/**
 * Thin adapter that reads the step holder's current value for OnboardHeader, so the header
 * recomposes when the step changes.
 */
@Composable
private fun onboardHeaderContent(onSkip: () -> Unit, step: MutableIntState) {
    OnboardHeader(
        step = step.intValue,
        onSkip = onSkip,
    )
}

/** 下一步。第 3 步先把模型参数落盘，再推进；最后一步则结束引导。 */
private fun next(
    modelVm: ModelStepVm,
    ctx: Context,
    onFinish: () -> Unit,
    step: MutableIntState,
) {
    // Saving happens only when leaving step 3 through this button. ModelStep's skip callback and
    // the header's skip link do not call save, so form edits made before either are not written.
    if (step.intValue == 3) modelVm.save(ctx)
    // Example: on step 2 the index becomes 3; on step 4 the index stays and onFinish runs instead.
    if (step.intValue < 4) step.intValue++ else onFinish()
}

// Bottom bar: a back button from the second step on, and the next / finish button.
@Composable
private fun OnboardingButtonRow(
    currentStepState: MutableIntState,
    context: Context,
    modelStepViewModel: ModelStepVm,
    onFinish: () -> Unit
) {
    // Padding by the navigation bar insets keeps the buttons above the system bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = PanelTokens.PageHorizontal, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back button fades in and out. While it is hidden, the next button fills the row
        // through its weight.
        AnimatedVisibility(
            visible = currentStepState.intValue > 0,
            enter = fadeIn(tween(300)),
            exit = fadeOut(tween(300))
        ) {
            Box(modifier = Modifier.padding(end = PanelTokens.ButtonGap)) {
                PanelSecondaryButton(
                    text = "上一步",
                    onClick = {
                        if (currentStepState.intValue > 0) {
                            // The > 0 check keeps the index from going negative if a click lands
                            // during the fade-out at step 0.
                            currentStepState.intValue -= 1
                        }
                    }
                )
            }
        }

        // The label changes on the last step, where next calls onFinish instead of advancing.
        val nextText = if (currentStepState.intValue == 4) "开始使用" else "下一步"
        PanelPrimaryButton(
            text = nextText,
            modifier = Modifier.weight(1f),
            onClick = {
                next(modelStepViewModel, context, onFinish, currentStepState)
            }
        )
    }
}

// Draws the content of the current onboarding step and wires the step callbacks to the state.
@Composable
private fun StepBody(
    step: Int,
    modeState: MutableState<RunMode>,
    messageState: MutableState<String>,
    probeState: MutableState<ProbeResult>,
    detectingState: MutableState<Boolean>,
    notifState: MutableState<NotifState>,
    notifRequestedState: MutableState<Boolean>,
    stepState: MutableIntState,
    context: Context,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    metrics: Metrics,
    vm: ModelStepVm,
) {
    // Each step body gets its own scroll state. The bottom safety gap keeps the last card clear of
    // the bottom bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = PanelTokens.PageHorizontal)
            .padding(bottom = PanelTokens.BottomBarSafetyGap),
        verticalArrangement = Arrangement.spacedBy(PanelTokens.CardSpacing),
    ) {
        when (step) {
            0 -> WelcomeStep()
            // Picking a mode resets the probe result, since an old verdict belongs to the previous
            // mode.
            1 -> {
                val mode by modeState
                val message by messageState
                ModeStep(mode, message) { m ->
                    // 选模式 = 改当前探测假设，旧结果一律作废。
                    probeState.value = ProbeResult()
                    // ADB is held only in navigation state until a Shizuku request succeeds. The
                    // notice explains what step 3 will do.
                    if (m == RunMode.ADB) {
                        // ADB 依赖 Shizuku；先把目标模式放进本次导航状态，
                        // 不提前写进持久化。
                        modeState.value = m
                        messageState.value = "ADB 模式要先拿到 Shizuku 授权：第 ③ 步点「申请 Shizuku 授权」，授权并绑定成功后才真正切过去；没成会保持原来的模式。"
                    } else {
                        // NORMAL and ROOT are persisted at once, and any earlier ADB notice is
                        // cleared.
                        ModeStore.set(context, m)
                        modeState.value = m
                        messageState.value = ""
                    }
                }
            }
            // Unwraps the state holders with delegates, so ProbeStep recomposes on any change.
            // Each action is wired to a function that shares the detecting guard.
            2 -> {
                val mode by modeState
                val result by probeState
                val detecting by detectingState
                val notif by notifState
                val notifRequested by notifRequestedState
                // notifRequested is passed as notifAsked and decides which buttons and text the
                // notification card shows.
                ProbeStep(
                    mode,
                    result,
                    detecting,
                    notif,
                    notifRequested,
                    onDetect = { detect(scope, detectingState, probeState, context, modeState) },
                    onGrant = { grantWhitelist(scope, detectingState, probeState, context, modeState) },
                    onRequestShizuku = {
                        requestShizuku(context, detectingState, probeState, modeState, scope)
                    },
                    onRequestNotif = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The result arrives in notifLauncher's callback in OnboardingScreen,
                            // which updates notifState and notifRequested.
                            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            // Below TIRAMISU there is no runtime permission to request, so the
                            // state is set directly.
                            notifState.value = NotifState.NOT_NEEDED
                        }
                    },
                    onOpenNotifSettings = { openNotifSettings(context) },
                )
            }

            // 第 ④ 步：模型；完成后进入最后一步。
            3 -> ModelStep(metrics, vm, scope) {
                // ModelStep's skip jumps straight to the summary without calling save; configured
                // keeps its current value.
                stepState.intValue = 4
            }

            else -> DoneStep(modeState.value, probeState.value, vm.configured)
        }
    }
}


/**
 * Draws the progress bar, the "第 x / 5 步" label with the step title, and the skip link, which ends
 * the guide through onSkip.
 */
@Composable
private fun OnboardHeader(step: Int, onSkip: () -> Unit) {
    // The target fraction is (step + 1) / 5: step 0 shows 0.2 of the bar, step 4 fills it at 1.0.
    val progress by animateFloatAsState(
        targetValue = (step + 1) / STEPS.toFloat(),
        animationSpec = spring(stiffness = 200f),
        label = "onboard-progress"
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(
                start = PanelTokens.PageHorizontal,
                top = PanelTokens.OnboardProgressTop,
                end = PanelTokens.PageHorizontal,
                bottom = PanelTokens.OnboardHeaderBottom
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 进度条
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(PanelTokens.OnboardProgressHeight)
                .clip(CircleShape)
                .background(PanelColors.surfaceContainerHigh)
        ) {
            // The animated value is clamped to 0..1 before it is used as a width fraction.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(PanelColors.primary)
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = PanelTokens.OnboardProgressGap),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The total is written as 5, matching STEPS. STEP_TITLES[step] throws for a step
            // outside 0..4.
            Text(
                text = "第 ${step + 1} / 5 步 · ${STEP_TITLES[step]}",
                modifier = Modifier.weight(1f),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.OnboardStepLabelSize
            )
            // Calls onFinish directly, so leaving here skips save and the remaining steps.
            Text(
                text = "跳过",
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { onSkip() }
                    .padding(horizontal = PanelTokens.OnboardSkipPaddingH, vertical = PanelTokens.OnboardSkipPaddingV),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.OnboardSkipSize
            )
        }
    }
}

// Slides in from the side matching the navigation direction, while the old step slides out the other way.
private fun AnimatedContentTransitionScope<Int>.onboardStepTransition(): ContentTransform {
    // Compares the new and old step index. Going forward, the new page enters from the right by a
    // sixth of the width while the old one leaves to the left; going back mirrors this. Example:
    // at a width of 1080 px going forward, the new page starts 180 px to the right.
    val forward = targetState > initialState
    return slideInHorizontally(animationSpec = tween(300)) { w ->
        if (forward) w / 6 else -w / 6
    } + fadeIn(tween(300)) togetherWith
        slideOutHorizontally(animationSpec = tween(300)) { w ->
            if (forward) -w / 6 else w / 6
        } + fadeOut(tween(300)) using
        // clip = false lets the sliding pages draw outside the container bounds while the size
        // changes.
        SizeTransform(clip = false)
}

/**
 * 每页的居中主视觉：大号主题色图标 + 粗体标题 + 可选说明。图标走主题 `primary`。
 */
@Composable
private fun StepHero(icon: ImageVector, title: String, body: String) {
    // Centred column shared by every step, so all pages start with the same layout of icon, title
    // and optional body.
    Column(
        modifier = Modifier.fillMaxWidth().padding(
            top = PanelTokens.OnboardHeroTop, bottom = PanelTokens.OnboardHeroBottom,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = PanelColors.primary,
            modifier = Modifier.size(PanelTokens.OnboardHeroIcon),
        )
        Text(
            text = title,
            fontSize = PanelTokens.OnboardHeroTitleSize,
            lineHeight = PanelTokens.OnboardHeroTitleLineHeight,
            fontWeight = FontWeight.SemiBold,
            color = PanelColors.onBackground,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = PanelTokens.OnboardHeroGap),
        )
        // A blank body is skipped entirely, so no empty line or top gap is left under the title.
        // DoneStep passes "" to get only the icon and title.
        if (body.isNotBlank()) {
            Text(
                text = body,
                fontSize = PanelTokens.OnboardHeroBodySize,
                lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
                color = PanelColors.onSurfaceVariantSummary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = PanelTokens.OnboardHeroBodyGap),
            )
        }
    }
}

/** 欢迎页：主视觉 + 说明卡 + 重看引导的提示。 */
@Composable
private fun ColumnScope.WelcomeStep() {
    // The welcome body and the three points describe the app; no state is read or changed on this
    // step.
    StepHero(
        icon = OnboardIcons.welcome,
        title = "欢迎使用 AndbnA",
        body = "这是一个把 QQ 机器人整套跑在手机里的 App：Python 运行时打包在 APK 内，由本机前台服务托管，不依赖模块，也不收集任何数据。",
    )
    PanelGroupCard {
        // Only the first row drops its top padding, so the gap falls between rows and not above
        // the first.
        for ((index, item) in WELCOME_POINTS.withIndex()) {
            val (title, detail) = item
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (index == 0) 0.dp else PanelTokens.ContentGap),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = OnboardIcons.pass,
                    contentDescription = null,
                    modifier = Modifier.size(PanelTokens.OnboardDetailGlyph),
                    tint = PanelColors.primary
                )
                Column(
                    modifier = Modifier.padding(start = PanelTokens.InfoIconGap),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = title,
                        color = PanelColors.onBackground,
                        fontSize = PanelTokens.OnboardListTitleSize,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = detail,
                        modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
                        color = PanelColors.onSurfaceVariantSummary,
                        fontSize = PanelTokens.OnboardListNoteSize,
                        lineHeight = PanelTokens.OnboardHeroBodyLineHeight
                    )
                }
            }
        }
    }
    // Points to the settings entry that reopens this guide later.
    Text(
        text = "随时可以在「设置 → 重看使用引导」里重看本引导。",
        fontSize = PanelTokens.OnboardWelcomeSize,
        lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
        color = PanelColors.onSurfaceVariantSummary,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = PanelTokens.ContentGap),
    )
}

/** 保活步：挑三种运行方式之一。核心口径：三种方式运行内核一样，差别只在额外权限。 */
@Composable
private fun ColumnScope.ModeStep(
    current: RunMode,
    notice: String = "",
    onPick: (RunMode) -> Unit,
) {
    StepHero(
        icon = OnboardIcons.keepAlive,
        title = "挑一种保活方式",
        body = "运行内核三种模式完全一样（Python 打包在 APK 里，bot 跑在 App 进程内），差别只在于有没有额外保活权限。",
    )
    // notice defaults to empty, so the bar appears only after StepBody sets one, which happens
    // when ADB is picked.
    if (notice.isNotBlank()) {
        PanelNotice(notice)
    }
    PanelGroupCard {
        // Rows follow RunMode.entries order, and each row except the last draws a divider. A click
        // only hands the mode to onPick; the selection changes when the caller updates current.
        RunMode.entries.forEachIndexed { index, m ->
            PanelChoiceRow(
                title = m.label,
                subtitle = m.summary,
                selected = current == m,
                divider = index != RunMode.entries.lastIndex,
                onClick = { onPick(m) },
            )
        }
    }
    // The detail text follows the currently selected mode.
    PanelGroupCard {
        modeStepDetail(current)
    }
}

/**
 * Internal, so other screens in the module can show the same "为什么这样选" explanation for a mode.
 */
@Composable
internal fun ColumnScope.modeStepDetail(mode: RunMode) {
    Text(
        "为什么这样选",
        color = PanelColors.onSurfaceVariantSummary,
        fontSize = PanelTokens.OnboardSummaryLabelSize,
    )
    Text(
        mode.detail,
        modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
        color = PanelColors.onBackground,
        fontSize = PanelTokens.OnboardListTitleSize,
        lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
    )
}

/** 探测状态对应的结论色：通过=主色、失败=错误色、未检测=中性灰。 */
@Composable
private fun stateTint(state: ProbeState): Color = when (state) {
    // Shared by the probe card's badge and text and by DoneStep, so a state always gets the same
    // colour.
    ProbeState.PASS -> PanelColors.primary
    ProbeState.FAIL -> PanelColors.error
    ProbeState.NOT_TESTED -> PanelColors.onSurfaceVariantSummary
}

/** 探测状态对应的徽标图标。 */
private fun stateIcon(state: ProbeState) = when (state) {
    // Used for the probe card badge and DoneStep's whitelist row; no Compose access is needed, so
    // it is not composable.
    ProbeState.PASS -> OnboardIcons.pass
    ProbeState.FAIL -> OnboardIcons.fail
    ProbeState.NOT_TESTED -> OnboardIcons.unknown
}

// ============ 权限检测步 ============

@Composable
private fun ColumnScope.ProbeStep(
    mode: RunMode,
    probe: ProbeResult,
    detecting: Boolean,
    notif: NotifState,
    notifAsked: Boolean,
    onDetect: () -> Unit,
    onGrant: () -> Unit,
    onRequestShizuku: () -> Unit,
    onRequestNotif: () -> Unit,
    // 跳转系统通知设置的入口。
    onOpenNotifSettings: () -> Unit,
) {
    // Shows the verdict for the mode picked on step 2, with the actions that can change it.
    StepHero(
        OnboardIcons.probe,
        "权限检测",
        "按第 ② 步选的方式，真的去问系统要一次结论 —— 原始返回值都留着，不是预估。",
    )
    // 结论卡片的展开状态。
    val expanded = remember { mutableStateOf(false) }
    // One tint is shared by the state text and the leading icon, so the conclusion colour and
    // the badge always agree.
    val tint = stateTint(probe.state)
    // animateContentSize：展开/收起时卡片尺寸连续变化而非突变。
    PanelGroupCard(modifier = Modifier.animateContentSize(animationSpec = spring(stiffness = 200f))) {
        // The expanded holder is passed down, so the child can toggle it while the state lives in
        // this step. Because it is remembered here, it starts collapsed each time the step is
        // composed again.
        probeCardContent(probe, tint, mode, expanded)
    }
    // The Shizuku request button and the adb command card appear only in ADB mode.
    if (mode == RunMode.ADB) {
        PanelPillRow(Modifier.padding(top = PanelTokens.ButtonRowTopGap)) {
            shizukuRequestButton(detecting, onRequestShizuku)
        }
        // ADB 模式下展示授权指令卡片。
        AdbCommandCard()
    }
    // Re-probe is always offered; the whitelist button is added by probeActionButtons depending on
    // the mode.
    PanelPillRow {
        probeActionButtons(detecting, onDetect, mode, onGrant)
    }
    // 通知权限卡片。
    NotifPermCard(notif, notifAsked, onRequestNotif, onOpenNotifSettings)
}

// Content of the probe step card: a status row, an optional hint, and an
// expandable detail panel whose open state is owned by the caller.
@Composable
private fun ColumnScope.probeCardContent(result: ProbeResult, color: Color, mode: RunMode, expandedState: MutableState<Boolean>) {
    // The delegate writes through to the caller's holder, so toggling here survives recomposition
    // of the card.
    var detailExpanded by expandedState
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge background is the state colour at 14% alpha behind the full-colour glyph.
        Box(
            modifier = Modifier
                .size(PanelTokens.OnboardStateIcon)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = stateIcon(result.state), modifier = Modifier.size(PanelTokens.OnboardStateGlyph), tint = color, contentDescription = null)
        }
        Column(
            modifier = Modifier.padding(start = PanelTokens.InfoIconGap),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = result.state.label,
                color = color,
                fontSize = PanelTokens.InfoTitleSize,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = "当前方式：${mode.label}",
                modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.OnboardListNoteSize,
            )
        }
    }
    // The headline is always shown; the hint and detail below appear only when they are non-blank.
    Text(
        text = result.headline,
        modifier = Modifier.padding(top = PanelTokens.ContentGap),
        color = PanelColors.onBackground,
        fontSize = PanelTokens.OnboardSummaryValueSize,
        lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
    )
    // Blank for a PASS result from runProbe, so a passing card has no "下一步" line.
    if (result.hint.isNotBlank()) {
        Text(
            text = "下一步：${result.hint}",
            modifier = Modifier.padding(top = PanelTokens.InfoValueGap * 3f),
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelTokens.OnboardListNoteSize,
            lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
        )
    }
    // The toggle row and the panel are drawn only when detail has text, so a result without detail
    // shows no "详细信息" row.
    if (result.detail.isNotBlank()) {
        // The icon is a right-pointing chevron rotated 90° (down) when collapsed and 270° (up)
        // when open, animated over 300 ms.
        val arrowRotation by animateFloatAsState(
            targetValue = if (detailExpanded) 270f else 90f,
            animationSpec = tween(300),
            label = "onboard-detail-arrow",
        )
        // Clicking anywhere in the row flips the shared expanded state.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = PanelTokens.ContentGap)
                .clip(CircleShape)
                .clickable { detailExpanded = !detailExpanded }
                .padding(vertical = PanelTokens.OnboardDetailGlyph / 2f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "详细信息",
                modifier = Modifier.weight(1f),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.OnboardDetailToggleSize,
            )
            Icon(
                imageVector = OnboardIcons.expand,
                modifier = Modifier
                    .size(PanelTokens.OnboardDetailGlyph)
                    .rotate(arrowRotation),
                tint = PanelColors.onSurfaceVariantSummary,
                contentDescription = null,
            )
        }
        AnimatedVisibility(
            visible = detailExpanded,
            enter = fadeIn(tween(300)) + expandVertically(tween(300)),
            exit = fadeOut(tween(300)) + shrinkVertically(tween(300)),
        ) {
            Box(
                modifier = Modifier.padding(top = PanelTokens.ButtonGap),
                contentAlignment = Alignment.TopStart,
            ) {
                // isError gives the panel error styling only for FAIL results.
                PanelNotice(
                    text = result.detail,
                    isError = result.state == ProbeState.FAIL,
                    true,
                )
            }
        }
    }
}

/**
 * Disabled while a probe or whitelist write is running, matching the guard inside requestShizuku.
 */
@Composable
private fun RowScope.shizukuRequestButton(probing: Boolean, onClick: () -> Unit) {
    PanelPrimaryButton(
        text = "申请 Shizuku 授权",
        modifier = Modifier.weight(1f),
        enabled = !probing,
        onClick = onClick,
    )
}

/**
 * The button label switches to "检测中…" while probing, so the busy state is visible without a
 * separate indicator.
 */
@Composable
private fun RowScope.probeActionButtons(
    probing: Boolean,
    onReprobe: () -> Unit,
    mode: RunMode,
    onAddToIdleWhitelist: () -> Unit,
) {
    PanelPrimaryButton(
        text = if (probing) "检测中…" else "重新检测",
        modifier = Modifier.weight(1f),
        enabled = !probing,
        onClick = onReprobe,
    )
    // Hidden in NORMAL mode, where grantWhitelistWrite writes nothing.
    if (mode != RunMode.NORMAL) {
        PanelSecondaryButton(
            text = "加入电池白名单",
            modifier = Modifier.weight(1f),
            enabled = !probing,
            onClick = onAddToIdleWhitelist,
        )
    }
}

/**
 * Shows the two adb commands for the Shizuku and whitelist setup with a copy-all button; the
 * package name is filled in from the context.
 */
@Composable
private fun ColumnScope.AdbCommandCard() {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Once copied, "已复制" stays until the card leaves composition.
    val copied = remember { mutableStateOf(false) }
    // First line starts the Shizuku service, second adds this app to the idle whitelist.
    val command = "adb shell sh /sdcard/Android/data/moe.shizuku.privileged.api/start.sh\n" +
        "adb shell dumpsys deviceidle whitelist +${context.packageName}"
    // The copy button places both lines, with the newline between them, on the clipboard as one
    // text.
    PanelGroupCard {
        Text(
            text = "用电脑 adb 授权 / 保活",
            color = PanelColors.onBackground,
            fontSize = PanelTokens.InfoTitleSize,
            fontWeight = FontWeight.Medium,
        )
        Box(modifier = Modifier.padding(top = PanelTokens.ContentGap)) {
            PanelNotice(command, monospace = true)
        }
        PanelPillRow(modifier = Modifier.padding(top = PanelTokens.ButtonRowTopGap)) {
            PanelSecondaryButton(
                text = "复制全部",
                onClick = {
                    clipboard.setText(AnnotatedString(command))
                    copied.value = true
                },
            )
            if (copied.value) {
                Text(
                    text = "已复制",
                    color = PanelColors.primary,
                    fontSize = PanelTokens.OnboardListNoteSize,
                )
            }
        }
        // The two notes below the button explain the commands: the first must be repeated after
        // each phone restart.
        Text(
            text = "建议使用 Shizuku 13.7 及以上版本（旧版在 Android 17 上服务会自行退出）",
            modifier = Modifier.padding(top = PanelTokens.InfoValueGap * 3f),
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelTokens.OnboardListNoteSize,
            lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
        )
        Text(
            text = "第一条启动 Shizuku 服务（手机重启后要再来一次）；第二条加电池白名单。",
            modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelTokens.OnboardListNoteSize,
        )
    }
}

// 通知权限卡：状态图标 + 标题 + 状态文案 + 说明；已拒绝时追加按钮行
@Composable
private fun ColumnScope.NotifPermCard(
    state: NotifState,
    asked: Boolean,
    onAsk: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // 顶行图标：granted=OK 绿勾 / 已拒绝=× 警示 / 系统无需=中性问号
    val iconColor = when (state) {
        // The colour and icon choices mirror stateTint and stateIcon: granted like PASS, denied
        // like FAIL, not needed like NOT_TESTED.
        NotifState.GRANTED -> PanelColors.primary
        NotifState.DENIED -> PanelColors.error
        NotifState.NOT_NEEDED -> PanelColors.onSurfaceVariantSummary
    }
    val icon = when (state) {
        NotifState.GRANTED -> OnboardIcons.pass
        NotifState.DENIED -> OnboardIcons.fail
        NotifState.NOT_NEEDED -> OnboardIcons.unknown
    }
    PanelGroupCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 圆形浅色底 + 状态色图标
            Box(
                modifier = Modifier
                    .size(PanelTokens.OnboardStateIcon)
                    .clip(CircleShape)
                    .background(iconColor.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(PanelTokens.OnboardStateGlyph),
                    tint = iconColor,
                )
            }
            Column(modifier = Modifier.padding(start = PanelTokens.InfoIconGap)) {
                Text(
                    text = "通知权限",
                    color = PanelColors.onBackground,
                    fontSize = PanelTokens.InfoTitleSize,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = state.label,
                    modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
                    color = iconColor,
                    fontSize = PanelTokens.OnboardListNoteSize,
                )
            }
        }
        // For DENIED, the text depends on whether the dialog has already been shown. After it,
        // NOTIF_STATEMENT explains that the permission is optional.
        val detail = when (state) {
            NotifState.GRANTED ->
                "运行时通知栏会显示「bot 运行中」，方便确认服务还在跑。"
            NotifState.DENIED ->
                if (asked) NOTIF_STATEMENT
                else "运行时会在通知栏挂一条「bot 运行中」，方便你确认服务还在跑。"
            NotifState.NOT_NEEDED ->
                "当前系统不需要单独授权：低于 Android 13，通知默认可用。"
        }
        Text(
            text = detail,
            modifier = Modifier.padding(top = PanelTokens.ContentGap),
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelTokens.OnboardListNoteSize,
            lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
        )
    }
    // Buttons appear only for DENIED. Before the dialog has been shown, both ask and settings are
    // offered; after it, only the settings route remains.
    if (state == NotifState.DENIED) {
        PanelPillRow(modifier = Modifier.padding(top = PanelTokens.ButtonRowTopGap)) {
            if (!asked) {
                PanelDefaultPillButton(text = "允许后台通知", minWidth = PanelTokens.PillButtonMinWidth, onClick = onAsk)
            }
            PanelDefaultPillButton(text = "系统设置", minWidth = PanelTokens.PillButtonMinWidth, onClick = onOpenSettings)
        }
    }
}

/** 通知步按钮：openSettings 时跳系统设置手动开启，否则走允许通知的回调 */
@Composable
internal fun RowScope.notifPermCardButtons(
    openSettings: Boolean,
    onOpenSettings: () -> Unit,
    onAllow: () -> Unit,
) {
    // The label and the click handler both follow openSettings, so the text always matches the
    // action taken.
    PanelPrimaryButton(
        text = if (openSettings) "去系统设置开启" else "允许通知",
        modifier = Modifier.weight(1f),
        onClick = if (openSettings) onOpenSettings else onAllow,
    )
}

/** 接入模型 = 接口 + Key + 定主模型。有模型清单时一键选；另留“跳过，稍后再配”入口。 */
@Composable
private fun ColumnScope.ModelStep(
    m: Metrics,
    vm: ModelStepVm,
    scope: kotlinx.coroutines.CoroutineScope,
    onSkip: () -> Unit,
) {
    // The hero text states the effect of a missing key on bots, which DoneStep repeats when
    // configured is false.
    StepHero(OnboardIcons.model, "接入模型", "这一步现在就能配，也可以稍后再配：没配 Key 的 bot 只回连通测试，不会真的回消息。")
    // The fields write straight into the form's state; nothing is persisted until next() leaves
    // step 3.
    SectionCard(m, "接口") {
        PanelEllipsisField(vm.api, { vm.api = it }, "https://api.deepseek.com",
            label = "接口地址")
        // password = true is set for the key field.
        PanelEllipsisField(vm.key, { vm.key = it }, "sk-…", Modifier.padding(top = 10.dp), password = true,
            label = "API Key")
    }
    SectionCard(m, "主模型") {
        PanelEllipsisField(vm.model, { vm.model = it }, "deepseek-chat", Modifier, false)
        // The choice list appears once read() has filled models. The selected row is the one equal
        // to the field text, so typing a listed id by hand also selects it.
        if (vm.models.isNotEmpty()) {
            PanelGroupCard(Modifier.padding(top = 10.dp)) {
                // Tapping an id copies it into the model field; only the last row has no divider.
                vm.models.forEachIndexed { idx, id ->
                    PanelChoiceRow(id, selected = vm.model == id,
                        divider = idx != vm.models.lastIndex,
                        onClick = { vm.model = id })
                }
            }
        }
        // The read button is disabled while reading is true, which read() sets before starting and
        // fetchModels resets.
        PanelPillRow(Modifier.padding(top = 10.dp)) {
            PanelPrimaryButton(
                text = if (vm.reading) "读取中…" else "读取模型",
                modifier = Modifier.weight(1f), enabled = !vm.reading,
                onClick = { vm.read(scope) })
            // Skip calls onSkip, which StepBody maps to jumping to step 4 without saving.
            PanelSecondaryButton(
                text = "跳过，稍后再配",
                modifier = Modifier.weight(1f), onClick = onSkip)
        }
        // Shows the last read outcome built by read(), or nothing while it is blank.
        if (vm.msg.isNotBlank()) {
            Text(vm.msg, Modifier.padding(top = PanelTokens.ButtonGap), color = PanelColors.onSurfaceVariantSummary, fontSize = PanelTokens.OnboardListNoteSize)
        }
    }
}

/**
 * One icon with a label over a value, used for each summary line in DoneStep; topGap sets the
 * space above the row.
 */
@Composable
private fun SummaryRow(vector: ImageVector, tint: Color, label: String, value: String, topGap: Dp) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(vector, contentDescription = null, modifier = Modifier.size(PanelTokens.OnboardDetailGlyph), tint = tint)
        Column(modifier = Modifier.padding(start = PanelTokens.InfoIconGap)) {
            Text(label, fontSize = PanelTokens.OnboardSummaryLabelSize, color = PanelColors.onSurfaceVariantSummary)
            Text(
                value,
                modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
                fontSize = PanelTokens.OnboardSummaryValueSize, color = PanelColors.onBackground,
                lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
            )
        }
    }
}

/**
 * Summarises the mode, the last probe result and the model flag as they stand on reaching step 4;
 * nothing here is saved.
 */
@Composable
private fun ColumnScope.DoneStep(mode: RunMode, result: ProbeResult, modelConfigured: Boolean) {
    // An empty body makes StepHero draw only the icon and title.
    StepHero(OnboardIcons.done, "可以开始了", "")

    PanelGroupCard {
        Text("这次记下的三件事", fontSize = PanelTokens.InfoTitleSize, fontWeight = FontWeight.Medium, color = PanelColors.onBackground)
        // Shows both the label and the summary of the chosen mode.
        SummaryRow(OnboardIcons.pass, PanelColors.primary, "保活方式", "${mode.label}（${mode.summary}）", topGap = PanelTokens.ContentGap)
        // Battery whitelist row: the normal mode needs no extra permission; otherwise the probe state decides.
        val isPass = result.state == ProbeState.PASS
        // The icon and tint come from the probe state, but the text checks the mode first: in
        // NORMAL it reads "不需要额外权限" whatever the probe state is.
        SummaryRow(
            vector = if (isPass) OnboardIcons.pass else stateIcon(result.state),
            tint = if (isPass) PanelColors.primary else stateTint(result.state),
            label = "电池白名单",
            value = when {
                mode == RunMode.NORMAL -> "不需要额外权限"
                isPass -> "已加入，通过检测"
                // A failed probe quotes its headline and points back to step 3; any other non-pass
                // state reads "未检测".
                result.state == ProbeState.FAIL -> "${result.headline}（可回上一步处理）"
                else -> "未检测"
            },
            topGap = PanelTokens.ContentGap,
        )
        // This row depends only on the modelConfigured flag, not on the probe result.
        SummaryRow(
            vector = if (modelConfigured) OnboardIcons.pass else OnboardIcons.unknown,
            tint = if (modelConfigured) PanelColors.primary else PanelColors.onSurfaceVariantSummary,
            label = "模型",
            value = if (modelConfigured) "已配置" else "未配置（只回连通测试，可在「设置 → 模型配置」补）",
            topGap = PanelTokens.ContentGap,
        )
    }

    // Repeats how to reopen the guide and that the next button leads to the home page.
    Text(
        "点「开始使用」进主页；想重看这段引导，在「设置 → 重看使用引导」里点一下即可。",
        modifier = Modifier.fillMaxWidth().padding(horizontal = PanelTokens.ContentGap),
        textAlign = TextAlign.Center,
        fontSize = PanelTokens.OnboardWelcomeSize,
        color = PanelColors.onSurfaceVariantSummary,
        lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
    )

}

// ──────────────────────────────────────────────────────────────────────────────
// 探活
// ──────────────────────────────────────────────────────────────────────────────

/** 按所选模式检测当前桥是否就绪。 */
private fun runProbe(ctx: Context, mode: RunMode): ProbeResult {
    // Chooses the check by mode. NORMAL needs no system calls and passes at once with an
    // explanatory hint.
    return when (mode) {
        RunMode.NORMAL -> ProbeResult(
            ProbeState.PASS,
            "普通模式：不需要额外权限",
            "托管方式 normal；没有申请电池白名单，也没有 su / Shizuku 授权。",
            "不用装任何东西。被系统清理后新消息会收不到，想更稳就回上一步换 ADB 或 root。",
        )
        RunMode.ADB -> probeAdb(ctx)
        RunMode.ROOT -> probeRoot(ctx.packageName)
    }
}

/**
 * Blocking; detect runs it on the IO dispatcher. It reads the Shizuku state once, binds the user
 * service, waits for the binding and checks the whitelist; the first failing condition in the when
 * below decides the result.
 */
private fun probeAdb(ctx: Context): ProbeResult {
    val pkg = ctx.packageName
    // running and granted come from this one snapshot, taken before binding.
    val state = ShizukuShell.state(ctx)
    val running = state != ShizukuState.NOT_RUNNING
    val granted = state == ShizukuState.GRANTED
    // Binding is requested even when Shizuku is not running; the digest then records the resulting
    // bound value.
    ShizukuShell.bind(pkg)
    // 等 UserService 连上，最多 4 秒
    var waited = 0L
    // Polls every 100 ms for at most 4000 ms, so at most 40 sleeps; if bound is already true, the
    // loop is skipped.
    while (!ShizukuShell.bound && waited < 4000L) {
        Thread.sleep(100)
        waited += 100
    }
    val inWhitelist = ShizukuShell.isWhitelisted(pkg)
    // The raw whitelist output is fetched only for the digest; the verdict uses isWhitelisted.
    val rawWhitelist = ShizukuShell.exec("dumpsys deviceidle whitelist")
    // Keeps only the lines that mention the package, joined with " / ". If none match, it uses the
    // first 80 characters of the trimmed output, and if that is blank too, "（空输出）".
    val whitelistSummary = rawWhitelist
        .lines()
        .map { it.trim() }
        .filter { pkg in it }
        .joinToString(" / ")
        .ifBlank { rawWhitelist.trim().take(80).ifBlank { "（空输出）" } }
    // The digest records every raw value, so the detail panel shows why the verdict was reached.
    val digest = buildString {
        append("ShizukuShell.state()=${state.name}（running=$running，granted=$granted）；")
        append("ShizukuShell.bind($pkg) → bound=${ShizukuShell.bound}；")
        append("ShizukuShell.isWhitelisted($pkg)=$inWhitelist")
        // lastError is appended only when non-blank, so a clean run adds no empty field.
        if (ShizukuShell.lastError.isNotBlank()) append("；lastError=${ShizukuShell.lastError}")
        append("；whitelist 返回：$whitelistSummary")
    }
    // Checks run from the most basic onward: not running, not granted, not bound, not whitelisted.
    // For example, granted and bound but not whitelisted gives the hint pointing to the button
    // that calls grantWhitelist.
    return when {
        !running -> ProbeResult(
            ProbeState.FAIL,
            "Shizuku 没在运行（未连接）",
            digest,
            "去装 Shizuku 并启动它（用 adb 启动或打开 Shizuku App），然后点「重新检测」。",
        )
        !granted -> ProbeResult(
            ProbeState.FAIL,
            "Shizuku 在运行，但本 App 还没被授权",
            digest,
            "在 Shizuku 里给「AndbnA」授权，然后点「重新检测」。",
        )
        // Reached when the 4 s wait ended without a binding.
        !ShizukuShell.bound -> ProbeResult(
            ProbeState.FAIL,
            "Shizuku 已授权，但 UserService 没连上",
            digest,
            "把 Shizuku 重启一次（Shizuku App 里停止再启动），然后点「重新检测」。",
        )
        !inWhitelist -> ProbeResult(
            ProbeState.FAIL,
            "Shizuku 已连上，但还没进电池白名单",
            digest,
            "点下面的「加入电池白名单」，会以 shell 身份执行 dumpsys deviceidle whitelist。",
        )
        else -> ProbeResult(ProbeState.PASS, "Shizuku 已连上，且已在电池白名单", digest, "")
    }
}

/**
 * Checks root first; without it, the whitelist is not queried and the detail holds only the failed
 * check.
 */
private fun probeRoot(pkg: String): ProbeResult {
    val granted = RootHost.checkRoot()
    if (!granted) {
        return ProbeResult(
            ProbeState.FAIL,
            "没拿到 root",
            "RootHost.checkRoot()=false（su 被拒绝或没有授权）",
            "在 KernelSU / Magisk 里给本 App 授权 root，然后点「重新检测」。",
        )
    }
    // Runs only after root is confirmed, since the result is read through RootHost.
    val inWhitelist = RootHost.isWhitelisted(pkg)
    val digest = buildString {
        append("RootHost.checkRoot()=true；")
        append("uid=${RootHost.versionText()}；")
        append("RootHost.isWhitelisted($pkg)=$inWhitelist")
    }
    // Whitelisted means PASS with an empty hint; otherwise FAIL with a hint naming the root
    // command the whitelist button runs.
    return when {
        inWhitelist -> ProbeResult(ProbeState.PASS, "root 已可用，且已在电池白名单", digest, "")
        else -> ProbeResult(
            ProbeState.FAIL,
            "root 已可用，但还没进电池白名单",
            digest,
            "点下面的「加入电池白名单」，会以 root 身份执行 dumpsys deviceidle whitelist +$pkg。",
        )
    }
}

