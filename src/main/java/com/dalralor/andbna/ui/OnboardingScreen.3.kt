package com.dalralor.andbna.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.dalralor.andbna.local.ModeStore
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.CoroutineScope

// Draws the content of the current onboarding step and wires the step callbacks to the state.
@Composable
private fun StepBody(
    step: Int,
    modeState: MutableState<RunMode>,
    messageState: MutableState<String>,
    probeState: MutableState<ProbeResult>,
    detectingState: MutableState<Boolean>,
    notifState: MutableState<NotifState>,
    grantedState: MutableState<Boolean>,
    stepState: MutableIntState,
    context: Context,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    metrics: Metrics,
    vm: ModelStepVm,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = PanelTokens.PageHorizontal)
            .padding(bottom = PanelTokens.BottomBarSafetyGap),
        verticalArrangement = Arrangement.spacedBy(PanelTokens.CardSpacing),
    ) {
        // Steps 0 to 3 have their own screens; any other value, including 4 or a negative one,
        // falls through to DoneStep.
        when (step) {
            0 -> WelcomeStep(this)
            1 -> {
                val mode by modeState
                val message by messageState
                ModeStep(this, mode, message) { m ->
                    // 选模式 = 改当前探测假设，旧结果一律作废。
                    probeState.value = ProbeResult()
                    // Only the navigation state changes on this path; ModeStore is not written
                    // here, so the persisted mode stays as it was until something else stores it.
                    if (m == RunMode.ADB) {
                        // ADB 依赖 Shizuku；先把目标模式放进本次导航状态，
                        // 不提前写进持久化。
                        modeState.value = m
                        messageState.value = "ADB 模式要先拿到 Shizuku 授权：第 ③ 步点「申请 Shizuku 授权」，授权并绑定成功后才真正切过去；没成会保持原来的模式。"
                    } else {
                        // Non-ADB modes need no grant, so the choice is persisted right away, and
                        // the message is cleared so an earlier ADB hint does not linger.
                        ModeStore.set(context, m)
                        modeState.value = m
                        messageState.value = ""
                    }
                }
            }
            2 -> {
                val mode by modeState
                val result by probeState
                val detecting by detectingState
                val notif by notifState
                val granted by grantedState
                ProbeStep(
                    this,
                    mode,
                    result,
                    detecting,
                    notif,
                    granted,
                    onDetect = { detect(scope, detectingState, probeState, context, modeState) },
                    onGrant = { grantWhitelist(scope, detectingState, probeState, context, modeState) },
                    onRequestShizuku = {
                        requestShizuku(context, detectingState, probeState, modeState, scope)
                    },
                    onRequestNotif = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // POST_NOTIFICATIONS is a runtime permission only from API 33
                            // (TIRAMISU); the launcher result reports whether it was granted.
                            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            // Below API 33 there is no prompt to show, so the state is marked
                            // NOT_NEEDED directly.
                            notifState.value = NotifState.NOT_NEEDED
                        }
                    },
                    onOpenNotifSettings = { openNotifSettings(context) },
                )
            }

            // 第 ④ 步：模型；完成后进入最后一步。
            3 -> ModelStep(this, metrics, vm, scope) {
                // Setting 4 lands in the else branch, which shows DoneStep.
                stepState.intValue = 4
            }

            else -> DoneStep(this, modeState.value, probeState.value, vm.configured)
        }
    }
}
