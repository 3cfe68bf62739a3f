package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.local.ShizukuResult
import com.dalralor.andbna.local.ShizukuShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun detect(
    scope: CoroutineScope,
    detecting: MutableState<Boolean>,
    probe: MutableState<ProbeResult>,
    ctx: Context,
    mode: MutableState<RunMode>,
) {
    // One run at a time: repeated taps while a check is in flight are ignored; the flag clears
    // only after the result is stored.
    if (detecting.value) return
    detecting.value = true
    probe.value = ProbeResult(ProbeState.NOT_TESTED, "正在检测…")
    scope.launch {
        val r = withContext(Dispatchers.IO) { detectProbe(ctx, mode) }
        probe.value = r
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
    // Only checks the flag, without setting it, so a detect started later still proceeds.
    if (detecting.value) return
    probe.value = ProbeResult(
        ProbeState.NOT_TESTED,
        "正在申请 Shizuku 授权…",
        fix = "弹出的确认框点「允许」，结果回来会自动重新检测。",
    )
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
    if (result.ok) {
        // Mode is switched before detect so the probe runs in ADB mode.
        mode.value = RunMode.ADB
        detect(scope, detecting, probe, ctx, mode)
    } else {
        val state = ShizukuShell.state()
        probe.value = ProbeResult(
            ProbeState.FAIL,
            "没进 ADB 模式：${result.auth.label}",
            detail = "${result.text}；state=${state.name}",
            fix = "${result.hint}。弄好以后回来点「申请 Shizuku 授权」；下面「用电脑 adb」那栏的命令可以直接复制。",
        )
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
    if (detecting.value) return
    detecting.value = true
    probe.value = ProbeResult(ProbeState.NOT_TESTED, "正在写入电池白名单…")
    scope.launch {
        withContext(Dispatchers.IO) { grantWhitelistWrite(ctx, mode) }
        // Must clear the flag before calling detect, whose guard would otherwise return at once
        // and skip the re-check.
        detecting.value = false
        detect(scope, detecting, probe, ctx, mode)
    }
}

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
    if (step.intValue == 3) modelVm.save(ctx)
    // Steps run up to 4: from 3, the model is saved and step becomes 4; at 4, onFinish runs
    // instead.
    if (step.intValue < 4) step.intValue++ else onFinish()
}
