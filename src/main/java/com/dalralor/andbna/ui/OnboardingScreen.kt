package com.dalralor.andbna.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.dalralor.andbna.local.ModeStore
import com.dalralor.andbna.local.RunMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Scaffold

// 通知权限说明文案（Android 13+ 需 POST_NOTIFICATIONS）。
private const val NOTIF_STATEMENT =
    "通知只用来显示「bot 运行中」状态，方便你确认服务还在跑；关掉不影响 bot 工作，可在系统设置里随时改。"

// 引导总步数。
private const val STEPS = 5

/**
 * Indexed by step, so its size must stay equal to STEPS.
 */
private val STEP_TITLES = listOf("欢迎", "保活方式", "权限检测", "模型配置", "完成")

// 欢迎页要点。
internal val WELCOME_POINTS = listOf(
    "QQ 机器人跑在本机" to "Python 运行时打包在 App 内，不依赖模块，也不用开电脑",
    "不收集任何数据" to "聊天与凭据只存在本机，App 不上报任何内容",
    "多个 bot 一起挂" to "人格、记忆、定时消息按 bot 各自独立",
)

private fun readNotifState(ctx: Context): NotifState {
    // Below API 33 notifications need no runtime grant, so there is nothing to ask for.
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
    val direct = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // startActivity throws when no activity handles the intent. runCatching turns that into a
    // fallback to the app details page, and a failure there is dropped.
    val ok = runCatching { ctx.startActivity(direct) }.isSuccess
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

@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()
    val metrics = rememberMetrics()

    var step by remember { mutableIntStateOf(0) }
    // The stored choice wins, and initial applies only when get returns null.
    var mode by remember { mutableStateOf(ModeStore.get(context) ?: ModeStore.initial(context)) }
    // 初始为空的检测结果，检测完成后更新；detecting 表示检测进行中。
    var safe by remember { mutableStateOf(ProbeResult()) }
    var skipReason by remember { mutableStateOf("") }
    var detecting by remember { mutableStateOf(false) }
    val modelVm = remember { ModelStepVm(context) }
    // 进入页即读一次系统授权态；onResume 时回读，从系统设置返回能看到变化。
    var notifState by remember { mutableStateOf(readNotifState(context)) }
    // Runs on every resume, so a change made in system settings shows up on return. There is
    // nothing to undo on pause.
    LifecycleResumeEffect(Unit) {
        notifState = readNotifState(context)
        onPauseOrDispose {}
    }
    // 是否已向系统弹过通知权限框。
    var notifRequested by remember { mutableStateOf(false) }
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notifRequested = true
        notifState = if (granted) NotifState.GRANTED else NotifState.DENIED
    }
    // 处于权限检测步（step 2）时检测一次；step 或 mode 变化时重新判断。
    LaunchedEffect(step, mode) {
        // Detection starts on its own only on step 2; step 1 reruns it through onRetry. A mode set
        // by detect re-keys this effect, so it runs again while step 2 is showing.
        if (step == 2) detect(scope, { detecting = it }, { safe = it }, context, { mode = it })
    }

    val bg = PanelColors.surface

    Scaffold(
        topBar = { OnboardingChrome(step, onFinish) },
        bottomBar = {
            OnboardingNav(
                context = context,
                step = step,
                onNext = { step++ },
                modelVm = modelVm,
                modelNext = modelVm.canNext(step == 3),
            )
        },
        containerColor = bg,
    ) { inner ->
        val pad = PaddingValues(horizontal = metrics.contentHorizontalPadding)
        // There is no upper bound on step, so every value from 4 up shows CompleteStep.
        when (step) {
            0 -> WelcomeStep(pad)
            1 -> KeepaliveStep(
                mode, probing = detecting, layers = safe, pad = pad,
                skipReason = skipReason,
                onSelect = { mode = it; ModeStore.set(context, it) },
                onRetry = { detect(scope, { detecting = it }, { safe = it }, context, { mode = it }) },
            )
            2 -> SecurityStep(context, pad)
            3 -> ModelConfigStep(
                pad = pad,
                vm = modelVm,
                onListen = { vm -> scope.launch(Dispatchers.IO) { vm.listen(context) } },
                onStopListen = { vm -> scope.launch(Dispatchers.IO) { vm.stopListen() } },
            )
            else -> CompleteStep(context, pad)
        }
    }
}
