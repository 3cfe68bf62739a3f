package com.dalralor.andbna.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.ui.component.PanelPrimaryButton
import com.dalralor.andbna.ui.component.PanelSecondaryButton
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.CoroutineScope

// Bottom bar: a back button from the second step on, and the next / finish button.
@Composable
private fun OnboardingButtonRow(
    currentStepState: MutableIntState,
    context: Context,
    modelStepViewModel: ModelStepVm,
    onFinish: () -> Unit
) {
    // Navigation bar insets keep the buttons above the system navigation bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = PanelTokens.PageHorizontal, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Exit fades over 300 ms, so the back button stays on screen briefly after returning to
        // step 0.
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
                            // The guard keeps a tap during that fade-out from pushing the step
                            // below 0.
                            currentStepState.intValue -= 1
                        }
                    }
                )
            }
        }

        // The finish label appears only when the step is 4. Every other step shows the next label.
        val nextText = if (currentStepState.intValue == 4) "开始使用" else "下一步"
        // Weight 1 lets this button fill the row, so it widens when the back button hides.
        PanelPrimaryButton(
            text = nextText,
            modifier = Modifier.weight(1f),
            onClick = {
                goNext(modelStepViewModel, context, onFinish, currentStepState)
            }
        )
    }
}

@Composable
private fun OnboardingStepHost(
    currentStepState: MutableIntState,
    metrics: Metrics,
    context: Context,
    coroutineScope: CoroutineScope,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    modelStepViewModel: ModelStepVm,
    gmsCoexistence: MutableState<Boolean>,
    wifiAdbEnabled: MutableState<Boolean>,
    wifiAdbChecked: MutableState<Boolean>,
    nfcOffEnabled: MutableState<Boolean>,
    nfcOffChecked: MutableState<Boolean>,
    modelSettingsEntered: MutableState<Boolean>,
    contentPadding: PaddingValues
) {
    // The content switches on targetStep, not the live state, so the outgoing step keeps drawing
    // its own page during the transition.
    AnimatedContent(
        targetState = currentStepState.intValue,
        transitionSpec = { onboardStepTransition() },
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding),
        label = "onboard-step"
    ) { targetStep ->
        when (targetStep) {
            0 -> WelcomeStep()
            // This step receives the step state so it can change the step itself.
            1 -> PrerequisiteStep(currentStepState, metrics)
            2 -> PermissionStep(metrics, context, coroutineScope)
            3 -> WirelessAdbStep(wifiAdbEnabled, wifiAdbChecked)
            4 -> SettingsStep(
                metrics = metrics,
                gmsCoexistence = gmsCoexistence,
                nfcOffEnabled = nfcOffEnabled,
                nfcOffChecked = nfcOffChecked,
                modelSettingsEntered = modelSettingsEntered
            )
            5 -> ModelStep(
                context = context,
                importLauncher = importLauncher,
                viewModel = modelStepViewModel,
                formScope = coroutineScope
            )
            // This step reads the toggles set in steps 3 to 5. They are kept in hoisted state, so
            // they survive after those pages leave composition.
            6 -> EnvironmentCheckShell(
                wifiAdbEnabled = wifiAdbEnabled,
                nfcOffEnabled = nfcOffEnabled,
                modelSettingsEntered = modelSettingsEntered,
                modelStepViewModel = modelStepViewModel
            )
        }
    }
}
